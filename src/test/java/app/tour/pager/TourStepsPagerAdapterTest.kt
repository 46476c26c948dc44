/*
 * Checks that TourStepsPagerAdapter gives back the same fragment when a position is asked for
 * twice in one update, before the pager commits, and again in a later update. It also checks that
 * committing adds that one fragment to the activity's fragment manager and that the second update
 * adds none. The pager gets an id and is set as the content view before the adapter is used.
 */
package app.tour.pager

import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import app.slideshow.ImageSlideshowFragment
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.restapi.model.TourSteps

@RunWith(RobolectricTestRunner::class)
class TourStepsPagerAdapterTest {
    @Test
    fun pageLookedUpBeforeThePagerCommitsIsTheOneItCommits() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        val pager = ViewPager(activity).apply { id = 4242 }
        activity.setContentView(pager)
        val steps = listOf("1", "2").map { Gson().fromJson("""{"step_id":"$it","step_title":"Step $it"}""", TourSteps::class.java) }
        val adapter = TourStepsPagerAdapter(activity.supportFragmentManager, activity, steps, "?sig")

        adapter.startUpdate(pager)
        val first = adapter.instantiateItem(pager, 0)
        // The second lookup happens before finishUpdate, while the first fragment's add is not yet
        // committed, and must still return it.
        assertSame(first, adapter.instantiateItem(pager, 0))
        adapter.finishUpdate(pager)
        assertEquals(listOf(first), activity.supportFragmentManager.fragments.filterIsInstance<ImageSlideshowFragment>())

        adapter.startUpdate(pager)
        assertSame(first, adapter.instantiateItem(pager, 0))
        adapter.finishUpdate(pager)
        // After the second update the manager still holds one fragment, so no duplicate was added
        // for position 0.
        assertEquals(1, activity.supportFragmentManager.fragments.size)
    }
}
