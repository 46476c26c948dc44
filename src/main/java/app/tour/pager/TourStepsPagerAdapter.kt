package app.tour.pager

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.slideshow.ImageSlideshowFragment
import org.zenvenix.player.restapi.model.TourSteps

/**
 * One ImageSlideshowFragment per tour step. Uses the legacy behaviour, because each page starts
 * and stops its narration from setUserVisibleHint.
 */
@Suppress("DEPRECATION")
class TourStepsPagerAdapter(
    fm: FragmentManager,
    private val activity: Activity,
    private val steps: List<TourSteps>,
    private val baseUrl: String
) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    override fun getItem(position: Int): Fragment {
        val fragment = ImageSlideshowFragment()
        fragment.setTourSteps(steps[position])
        return fragment
    }

    override fun getCount(): Int = steps.size
}
