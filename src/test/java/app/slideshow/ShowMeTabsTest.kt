/*
 * Opens the show-me screen for tour 501 with shadow MediaPlayers left preparing. It checks that
 * the first step's narration uses the step audio URL with the user's CDN signature appended.
 * Selecting tab 0 must release that player. After the tabs are switched back and forth, each tab's
 * custom view must still hold exactly two children.
 */
package app.slideshow

import android.content.Intent
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.analytics.AudioPlayerManager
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
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class ShowMeTabsTest {
    private val sdk = SdkHost()

    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 60_000) } // still preparing

    @After
    fun tearDown() = sdk.close()

    @Test
    fun firstStepNarratesAndSwitchingTabsReleasesItAndKeepsOneIconAndNamePerTab() {
        sdk.startLoggedIn()
        val showMe = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java,
            Intent().putExtra("tour_id", "501").putExtra("tour_title", "Create a work order")).setup().get()
            .supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        sdk.waitFor("the tour") { showMe.findViewById<ViewPager>(R.id.masterViewPager).adapter?.count == 2 }
        // The static player is set once narration for the first step starts.
        sdk.waitFor("the first step's narration") { AudioPlayerManager.player != null }
        val narration = AudioPlayerManager.player!!
        // URL, media path and cdnSignature are joined with no separator in between.
        assertEquals(DataSource.toDataSource(sdk.server.url + "/media/step.wav" + AppSessionManager(sdk.app).user.cdnSignature),
            shadowOf(narration).dataSource)
        val tabs = showMe.findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(0)!!.select()
        // END is the shadow MediaPlayer state after release, so selecting a tab released the
        // narration while it was still preparing.
        assertEquals(State.END, shadowOf(narration).state)
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(0)!!.select()
        // Selecting tabs repeatedly must not add views: any tab whose selection added a child
        // would report 3 or more.
        assertEquals(listOf(2, 2), (0..1).map { (tabs.getTabAt(it)!!.customView as ViewGroup).childCount })
    }
}
