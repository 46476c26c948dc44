/*
 * Opens the Show Me screen for tour "503" and measures the video watch-time events the server
 * receives each time the video tab is left. Each event's "miscellaneous" object carries start and
 * end times. The first visit must last at least 1500 ms, and the second, made with no time
 * passing, must be shorter, which shows the start time is taken anew on each show. Finally the
 * activity is destroyed, and PlayerVideoFragment's static appContext must no longer be that
 * activity.
 */
package app.slideshow

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class ShowMeVideoTest {
    private val sdk = SdkHost()

    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    @After
    fun tearDown() = sdk.close()

    @Test
    fun videoWatchTimeCountsFromEachShowAndTheClosedScreenIsNotKept() {
        val host = sdk.startLoggedIn()
        sdk.waitFor("the analytics client") { AppSessionManager(host).getAppSecret() != null }
        val screen = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java,
            Intent().putExtra("tour_id", "503").putExtra("tour_title", "Plan a shift")).setup()
        val showMe = screen.get().supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        sdk.waitFor("the tour") { showMe.findViewById<ViewPager>(R.id.masterViewPager).adapter?.count == 2 }
        val tabs = showMe.findViewById<TabLayout>(R.id.tab_layout)
        // Re-reads every server event on each call, parses its JSON and keeps the "miscellaneous"
        // objects whose type is "video", in arrival order.
        val video = { sdk.server.events.map { JSONObject(it.json).getJSONObject("miscellaneous") }.filter { it.optString("type") == "video" } }
        // Waits until at least n video events exist and returns end minus start of the nth; for
        // example, times 2000 and 3600 give 1600.
        val watched = { n: Int ->
            sdk.waitFor("video watch time $n") { video().size >= n }
            video()[n - 1].let { it.getLong("event_end_time") - it.getLong("event_start_time") }
        }
        // Real time and looper time both move 1500 ms before the tab switch, so the first measure
        // reaches 1500 ms whichever of the two clocks the player reads.
        Thread.sleep(1500)
        sdk.idle(1500)
        tabs.getTabAt(1)!!.select()
        assertTrue(watched(1) >= 1500)
        tabs.getTabAt(0)!!.select()
        tabs.getTabAt(1)!!.select()
        // The tabs are switched away and back with no sleep or idle in between, so this measure
        // stays under 1500 ms only if the start time was reset.
        assertTrue(watched(2) < 1500)

        // Pause, stop and destroy run in that order, as the lifecycle requires, before the static
        // field is compared with the destroyed activity.
        screen.pause().stop().destroy()
        assertNotSame(screen.get(), PlayerVideoFragment.appContext)
    }
}
