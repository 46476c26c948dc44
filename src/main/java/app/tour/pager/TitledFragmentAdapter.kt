/*
 * Keeps two parallel lists that addFragment and clear always change together, so a position
 * indexes the same page in fragments and titles. A position outside the lists throws. As with any
 * PagerAdapter, the pager sees additions or a clear only after notifyDataSetChanged.
 */
package app.tour.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages of fragments with a title each. Uses the legacy behaviour, because the pages pause,
 * post watch time and start narration from setUserVisibleHint.
 */
@Suppress("DEPRECATION")
class TitledFragmentAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    fun addFragment(title: String, fragment: Fragment) {
        fragments.add(fragment)
        titles.add(title)
    }

    fun clear() {
        fragments.clear()
        titles.clear()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
