/*
 * Opens PlayerGuideDetailActivity for tour 503 with an intent that carries its id and title, and
 * checks the ShowMeFragment it hosts. The fragment shows a two-page pager, the title from the
 * intent, and a video page whose player item is the server's media URL with the user's CDN
 * signature appended. Selecting the second tab must pause the video, push an mi_showme_play
 * watch-time event for the tour and show the slideshow's first step.
 */
package org.zenvenix.player.feature.details.activity

import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.slideshow.ShowMeFragment
import app.slideshow.SlideshowFragment
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class PlayerGuideDetailActivityTest {
    private val sdk = SdkHost()

    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    @After
    fun tearDown() = sdk.close()

    @Test
    fun detailIntentShowsThatToursVideoAndPostsItsWatchTime() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        sdk.waitFor("the analytics client") { session.getAppSecret() != null }
        host.startActivity(Intent(host, PlayerGuideDetailActivity::class.java)
            .putExtra("tour_id", "503").putExtra("tour_title", "Plan a shift"))
        // startActivity only records the intent; the activity is built from it here.
        val detail = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java,
            shadowOf(sdk.app).nextStartedActivity).setup().get()

        val showMe = detail.supportFragmentManager.findFragmentById(R.id.container) as ShowMeFragment
        val pager = showMe.requireView().findViewById<ViewPager>(R.id.masterViewPager)
        // The pager has two pages once the tour has loaded, the video page and the slideshow.
        sdk.waitFor("the tour") { pager.adapter?.count == 2 }
        sdk.idle(200)
        assertEquals("Plan a shift", showMe.requireView().findViewById<TextView>(R.id.tv_toolbar_title).text)
        assertEquals(0, pager.currentItem)
        val video = showMe.childFragmentManager.fragments.filterIsInstance<PlayerVideoFragment>().single()
        val player = video.requireView().findViewById<PlayerView>(R.id.videoFullScreenPlayer).player!!
        // The media URI is the server URL, the media path and session.user.cdnSignature joined
        // with no separator.
        assertEquals(sdk.server.url + "/media/clip.wav" + session.user.cdnSignature,
            player.currentMediaItem!!.playbackProperties!!.uri.toString())

        // Leaving the video tab pauses the player and posts the time watched for tour 503.
        showMe.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        sdk.waitFor("the watch-time push") { sdk.server.events.any { it.eventType == "mi_showme_play" } }
        assertEquals("503", sdk.server.events.single { it.eventType == "mi_showme_play" }.entityCode)
        assertEquals(false, player.playWhenReady)
        val slideshow = showMe.childFragmentManager.fragments.filterIsInstance<SlideshowFragment>().single().requireView()
        assertEquals("Save shift", slideshow.findViewById<TextView>(R.id.step_title).text.toString())
    }
}
