/*
 * Checks that a failed tour request ends on the retry view with the loading spinner hidden, using
 * the Show Me screen opened directly for tour "999". It then opens the Show Me screen from a
 * home-screen guide and pops it off the back stack at once. It waits until the server has seen one
 * more tour request, idles so the late reply is handled, and checks that nothing crashed on the
 * main thread meanwhile.
 */
package app.slideshow

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class ShowMeTourErrorTest {
    private val sdk = SdkHost()

    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    @After
    fun tearDown() = sdk.close()

    @Test
    fun failedTourRequestShowsRetryAndLeavingBeforeTheReplyIsSafe() {
        val host = sdk.startLoggedIn()
        val crashes = mutableListOf<Throwable>()
        // Any exception thrown while the looper is idled below is appended to crashes, which must
        // be empty at the end.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e } // where a main-thread crash goes
        val showMe = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java,
            Intent().putExtra("tour_id", "999").putExtra("tour_title", "Gone")).setup().get()
            .supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        sdk.waitFor("the retry view") { showMe.findViewById<View>(R.id.view_no_internet).visibility == View.VISIBLE }
        assertEquals(View.GONE, showMe.findViewById<View>(R.id.spinnerVideoDetails).visibility)

        val home = sdk.openHome(host)
        val list = home.findViewById<RecyclerView>(R.id.rv_guide_list)
        sdk.waitFor("the guide list") { list.childCount > 0 }
        val row = { (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTourTitle).text == "Create a work order" } }
        row().findViewById<View>(R.id.cl_titleContainer).performClick()
        sdk.idle(100)
        // Counts the tour requests made so far, so the wait below ends only once the request from
        // this tap, not the one from the direct launch, has reached the server.
        val requests = sdk.server.requests.count { it == "GET /v3/tour" }
        row().findViewById<View>(R.id.iv_showMe).performClick()
        // Commits the pending Show Me transaction first so there is a back-stack entry;
        // popBackStackImmediate then removes it synchronously.
        home.supportFragmentManager.executePendingTransactions()
        home.supportFragmentManager.popBackStackImmediate() // back before the tour's reply is handled
        sdk.waitFor("the tour request") { sdk.server.requests.count { it == "GET /v3/tour" } > requests }
        // 500 ms more of looper time lets the reply be delivered after the screen is gone.
        sdk.idle(500)
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
