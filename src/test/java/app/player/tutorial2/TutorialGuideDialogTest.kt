/*
 * Plays stored tour 502 as a tutorial and walks its four steps. The first is text at 80 percent of
 * the screen width with previous disabled; then come an image, a video and a PDF, on which next is
 * hidden. Closing posts a single insight event with the tour as entity code, the completion flag
 * and pdf as the rendered type, and then the launcher returns. The second part opens the tour
 * again and at once opens a one-step copy holding only the video step, then checks that closing it
 * releases its ExoPlayer. The companion finds the dialog by its class-name tag and is shared with
 * the other tutorial tests.
 */
package app.player.tutorial2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class TutorialGuideDialogTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun tutorialTourPlaysItsStepsAndPostsTheInsightOnClose() {
        val host = sdk.startLoggedIn()
        // first throws if the session holds no tour with this id.
        val tour = AppSessionManager(host).tours.first { it.tour_id == "502" }
        PlayerSDKUtils.getInstance().showTutorialView(host, Gson().toJson(tour))
        val view = shownTutorial(sdk, host)
        val text = { id: Int -> view.findViewById<TextView>(id).text.toString() }
        val next = view.findViewById<View>(R.id.btTutorialNext)
        // The launcher is read only after idling, and launcher() is nullable, hence the !!.
        sdk.idle(500)
        assertEquals(View.GONE, sdk.launcher(host)!!.visibility)

        assertEquals("Step :  1/4", text(R.id.tvStepCount))
        assertEquals("Work orders keep your field jobs in one place.", text(R.id.tv_Tutorial_preview_guide_title))
        // 80 percent of the display width with integer math: on a 1080-pixel-wide screen, 1080 *
        // 80 / 100 = 864.
        assertEquals(host.resources.displayMetrics.widthPixels * 80 / 100, view.findViewById<View>(R.id.mainViewContainer).layoutParams.width)
        assertEquals(false, view.findViewById<View>(R.id.btTutorialPrevious).isEnabled)
        next.performClick()
        // Step 2 shows an image, so its count is checked once the image drawable is set.
        sdk.waitFor("the step image") { view.findViewById<ImageView>(R.id.iv_tutorialImage).drawable != null }
        assertEquals("Step :  2/4", text(R.id.tvStepCount))
        view.findViewById<View>(R.id.btTutorialPrevious).performClick()
        assertEquals("Step :  1/4", text(R.id.tvStepCount))
        next.performClick()
        // Two taps from step 1 reach step 3, the video step.
        next.performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.exo_videoTutorial_view).visibility)
        assertEquals("How a job goes from start to end.", text(R.id.tv_Tutorial_preview_guide_title))
        next.performClick()
        // The PDF counts as loaded once PDFView reports at least one page.
        sdk.waitFor("the handbook") { view.findViewById<PDFView>(R.id.wvTutorialView).pageCount > 0 }
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(View.GONE, next.visibility)

        view.findViewById<View>(R.id.iv_TutorialClose).performClick()
        sdk.waitFor("the tutorial insight") { sdk.server.events.any { it.eventType == "mi_tutorial_guide_play" } }
        // single() fails if any other event was posted, so the close must produce exactly one
        // insight event.
        val event = JsonParser.parseString(sdk.server.events.single().json).asJsonObject
        assertEquals("502", event["entity_code"].asString)
        val misc = event["miscellaneous"].asJsonObject
        assertEquals(1, misc["guide_complete"].asInt)
        assertEquals("pdf", misc["tutorial_rendered"].asString)
        assertEquals(null, tutorial(host))
        sdk.waitFor("the launcher back") { sdk.launcher(host)?.visibility == View.VISIBLE }

        // A second tutorial opens over one still up, and closing it on its video step releases the player.
        PlayerSDKUtils.getInstance().showTutorialView(host, Gson().toJson(tour))
        shownTutorial(sdk, host)
        // tour is changed after the first JSON was built, so the next toJson holds only the third
        // step, the video, and the new dialog counts 1/1.
        tour.steps = listOf(tour.steps[2])
        PlayerSDKUtils.getInstance().showTutorialView(host, Gson().toJson(tour))
        // Both dialogs use the same tag, so the wait reads whichever one the tag finds until it
        // shows 1/1.
        sdk.waitFor("the second tutorial") { tutorial(host)?.view?.findViewById<TextView>(R.id.tvStepCount)?.text.toString() == "Step :  1/1" }
        val video = tutorial(host)!!.requireView()
        val player = video.findViewById<PlayerView>(R.id.exo_videoTutorial_view).player as ExoPlayer
        video.findViewById<View>(R.id.iv_TutorialClose).performClick()
        sdk.waitFor("the video player to be released") { !player.playbackLooper.thread.isAlive }
    }

    companion object {
        /**
         * Null when no fragment with this tag is attached.
         */
        fun tutorial(activity: FragmentActivity) =
            activity.supportFragmentManager.findFragmentByTag(TutorialGuideDialog::class.java.name) as DialogFragment?

        fun shownTutorial(sdk: SdkHost, activity: FragmentActivity): View {
            // requireView would throw before the view exists, so the view is waited for first.
            sdk.waitFor("the tutorial dialog") { tutorial(activity)?.view != null }
            return tutorial(activity)!!.requireView()
        }
    }
}
