/*
 * Starts a tutorial from a tour JSON whose step list is empty and checks that the steps are
 * fetched from the server by tour id and shown from step 1 of 4. It then closes the dialog,
 * registers fragment callbacks that click close as soon as any new dialog view exists, and starts
 * the same tour again, so the dialog is gone before its second fetch returns. The thread's
 * uncaught exception handler is swapped for one that records the error and is put back before the
 * assertions, so the late response is shown not to crash the app.
 */
package app.player.tutorial2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.player.tutorial2.TutorialGuideDialogTest.Companion.shownTutorial
import app.player.tutorial2.TutorialGuideDialogTest.Companion.tutorial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class TutorialGuideDialogFetchTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun tourWithoutStepsHasThemFetchedByTourId() {
        val host = sdk.startLoggedIn()
        PlayerSDKUtils.getInstance().showTutorialView(host, NO_STEPS)
        val view = shownTutorial(sdk, host)
        // The step count stays empty until the fetched steps are bound.
        sdk.waitFor("the fetched steps") { view.findViewById<TextView>(R.id.tvStepCount).text.isNotEmpty() }
        assertEquals("Step :  1/4", view.findViewById<TextView>(R.id.tvStepCount).text.toString())
        assertEquals("Work orders keep your field jobs in one place.",
            view.findViewById<TextView>(R.id.tv_Tutorial_preview_guide_title).text.toString())
        assertTrue("GET /v3/tour" in sdk.server.requests)

        // Closed again while its steps are still being fetched, the app goes on when they arrive.
        view.findViewById<View>(R.id.iv_TutorialClose).performClick()
        sdk.waitFor("the tutorial to close") { tutorial(host) == null }
        var crash: Throwable? = null
        // Kept so it can be put back after the late-response phase, so the recording handler
        // doesn't outlive this test.
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        // false leaves child fragments out; the callback closes each dialog added to the host's
        // manager the moment its view is created.
        host.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                v.findViewById<View>(R.id.iv_TutorialClose).performClick()
            }
        }, false)
        PlayerSDKUtils.getInstance().showTutorialView(host, NO_STEPS)
        // A count of 2 proves the second fetch went out; the 20_000 ms idle then gives its
        // response time to reach the closed dialog.
        sdk.waitFor("the second fetch") { sdk.server.requests.count { it == "GET /v3/tour" } == 2 }
        sdk.idle(20_000)
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertNull(crash)
        assertNull(tutorial(host))
    }

    private companion object {
        /**
         * Only id, application id and title are given; the empty steps array is what makes the
         * dialog fetch them.
         */
        const val NO_STEPS = """{"tour_id":"502","application_id":"11","tour_title":"Welcome to work orders","steps":[]}"""
    }
}
