/*
 * Opens the show-me detail screen for tour 501 with no active network. It checks that the
 * no-internet view replaces the step pager and that no tour request is made. After the saved
 * network info is restored and retry is tapped, the tour loads into a pager with two pages and the
 * no-internet view is hidden again.
 */
package app.slideshow

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class ShowMeNoInternetTest {
    private val sdk = SdkHost()

    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    @After
    fun tearDown() = sdk.close()

    @Test
    fun offlineShowMeShowsTheNoInternetViewAndRetryLoadsTheTour() {
        sdk.startLoggedIn()
        val manager = sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept before being cleared, so the same network can be restored for the retry.
        val online = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network info, the screen must go straight to its offline state.
        connectivity.setActiveNetworkInfo(null)
        val detail = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java,
            Intent().putExtra("tour_id", "501").putExtra("tour_title", "Create a work order")).setup().get()
        val showMe = detail.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        sdk.idle(300)
        assertEquals(View.VISIBLE, showMe.findViewById<View>(R.id.view_no_internet).visibility)
        assertEquals(View.GONE, showMe.findViewById<View>(R.id.masterViewPager).visibility)
        // No tour request may be sent while offline.
        assertFalse("GET /v3/tour" in sdk.server.requests)

        connectivity.setActiveNetworkInfo(online)
        showMe.findViewById<View>(R.id.bt_no_internet_retry).performClick()
        sdk.waitFor("the tour") { showMe.findViewById<ViewPager>(R.id.masterViewPager).adapter?.count == 2 }
        assertEquals(View.GONE, showMe.findViewById<View>(R.id.view_no_internet).visibility)
    }
}
