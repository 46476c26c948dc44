/*
 * Drives the Show Me flow end to end under Robolectric. It logs in through SdkHost, waits for the
 * analytics client, opens the home screen, expands the "Create a work order" guide row and taps
 * its Show Me icon. It then checks that the tour is fetched into a two-page pager that opens on
 * the Slideshow tab. It pages the slideshow's steps forward and back, checking the step title, the
 * counter and the step audio source, and waits for a step image to load. Finally it switches to
 * the other tab and checks the watch-time event the server receives; SdkHost owns the server, the
 * waits and the idling, and is closed after each test.
 */
package app.slideshow

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.analytics.AudioPlayerManager
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class ShowMeTest {
    private val sdk = SdkHost()

    /**
     * Every MediaPlayer data source reports a 1000 ms duration and no preparation delay, so the
     * step audio can prepare without a real media file.
     */
    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    @After
    fun tearDown() = sdk.close()

    @Test
    fun showMeFetchesTheTourOpensTheSlideshowPagesStepsAndPostsWatchTime() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        // The session holding an app secret is taken as the sign that the analytics client is
        // registered; the watch-time check at the end needs that.
        sdk.waitFor("the analytics client") { session.getAppSecret() != null }
        val home = sdk.openHome(host)
        val list = home.findViewById<RecyclerView>(R.id.rv_guide_list)
        // The row is looked up again on each use instead of being kept, because a click can rebind
        // or replace the RecyclerView's child views.
        val row = { (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTourTitle).text == "Create a work order" } }
        sdk.waitFor("the guide list") { list.childCount > 0 }
        // The title is tapped first, and the looper runs 100 ms so the row's new state settles
        // before the Show Me icon on the same row is tapped.
        row().findViewById<View>(R.id.cl_titleContainer).performClick()
        sdk.idle(100)
        row().findViewById<View>(R.id.iv_showMe).performClick()

        sdk.waitFor("the Show Me screen") { home.supportFragmentManager.findFragmentById(R.id.container) is ShowMeFragment }
        val showMe = home.supportFragmentManager.findFragmentById(R.id.container)!!
        val pager = showMe.requireView().findViewById<ViewPager>(R.id.masterViewPager)
        // A count of 2 means the tour reply has arrived and filled the pager, so the server log
        // must by then hold the tour request.
        sdk.waitFor("the tour") { pager.adapter?.count == 2 }
        assertTrue("GET /v3/tour" in sdk.server.requests)
        assertEquals("Create a work order", showMe.requireView().findViewById<TextView>(R.id.tv_toolbar_title).text)
        // The screen opens on page 1, the tab labelled Slideshow; tab 0 is the one whose fragment
        // is PlayerVideoFragment, checked at the end.
        assertEquals(1, pager.currentItem)
        val tabs = showMe.requireView().findViewById<TabLayout>(R.id.tab_layout)
        assertEquals("Slideshow", tabs.getTabAt(1)!!.customView!!.findViewById<TextView>(R.id.tab_name).text)

        sdk.idle(200)
        // single() fails if the child fragment manager holds no SlideshowFragment or more than
        // one.
        val slideshow = showMe.childFragmentManager.fragments.filterIsInstance<SlideshowFragment>().single().requireView()
        val steps = slideshow.findViewById<ViewPager>(R.id.imageViewPager)
        // Clicks a step button, runs 500 ms of looper time, then runs one computeScroll, so the
        // step title and counter show the page the scroll lands on.
        val turn = { button: Int ->
            slideshow.findViewById<View>(button).performClick()
            sdk.idle(500)
            steps.computeScroll() // a frame's scroll step (Robolectric draws none): the step text follows the scroll
        }
        val title = slideshow.findViewById<TextView>(R.id.step_title)
        val count = slideshow.findViewById<TextView>(R.id.step_current_count)
        // The tour has four steps. Two Next turns go from 1/4 to 3/4 ("The order form"), and one
        // Back turn gives 2/4 ("Create order").
        assertEquals("Work orders" to "1/4", title.text.toString() to count.text.toString())
        turn(R.id.iv_stepDetail_NextPage)
        turn(R.id.iv_stepDetail_NextPage)
        assertEquals("The order form" to "3/4", title.text.toString() to count.text.toString())
        // On step 3 the player's source must be the server URL plus "/media/step.wav" with the
        // user's CDN signature appended unchanged.
        assertEquals(DataSource.toDataSource(sdk.server.url + "/media/step.wav" + session.user.cdnSignature),
            shadowOf(AudioPlayerManager.player).dataSource)
        turn(R.id.iv_stepDetail_backPage)
        assertEquals("Create order" to "2/4", title.text.toString() to count.text.toString())

        // Collects the ImageViews of the slideshow's child fragments that have views; the wait
        // below re-checks these same views until one holds a BitmapDrawable.
        val images = showMe.childFragmentManager.fragments.filterIsInstance<SlideshowFragment>().single()
            .childFragmentManager.fragments.mapNotNull { it.view?.findViewById<ImageView>(R.id.iv_image_slideshow) }
        sdk.waitFor("the step image") { images.any { it.drawable is BitmapDrawable } }

        // Leaving the slideshow for tab 0 must post exactly one "mi_showme_play" event, with
        // entity code "501", and the video page shows its no-data view.
        tabs.getTabAt(0)!!.select()
        sdk.waitFor("the watch-time push") { sdk.server.events.any { it.eventType == "mi_showme_play" } }
        assertEquals("501", sdk.server.events.single { it.eventType == "mi_showme_play" }.entityCode)
        val video = showMe.childFragmentManager.fragments.filterIsInstance<PlayerVideoFragment>().single().requireView()
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.view_no_data).visibility)
    }
}
