/*
 * Builds one slideshow page per entry of steps and caches each fragment in pages by position.
 * instantiateItem checks that cache first. A cached fragment not yet added is returned unchanged.
 * Otherwise the base adapter finds the page by its tag or creates it through getItem, and the
 * cache entry is replaced with the result.
 */
package app.tour.pager

import android.app.Activity
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.slideshow.ImageSlideshowFragment
import org.zenvenix.player.restapi.model.TourSteps

/**
 * One ImageSlideshowFragment per tour step. Uses the legacy behaviour, because each page starts
 * and stops its narration from setUserVisibleHint. SlideshowFragment calls instantiateItem to get
 * the current page, also before the pager has committed its pages.
 */
@Suppress("DEPRECATION")
class TourStepsPagerAdapter(
    fm: FragmentManager,
    private val activity: Activity,
    private val steps: List<TourSteps>,
    private val cdnSignature: String
) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    private val pages = SparseArray<Fragment>()

    /**
     * A page created but not yet committed is returned as it is, so a lookup before the pager's
     * first update does not build a second fragment for the same position.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pending = pages[position]
        // An added fragment falls through to the base adapter, which finds it by tag after the
        // commit instead of building another.
        if (pending != null && !pending.isAdded) return pending
        val fragment = super.instantiateItem(container, position) as Fragment
        pages.put(position, fragment)
        return fragment
    }

    override fun getItem(position: Int): Fragment {
        val fragment = ImageSlideshowFragment()
        // steps[position] throws for any position outside 0 until getCount().
        fragment.setTourSteps(steps[position])
        return fragment
    }

    override fun getCount(): Int = steps.size
}
