/*
 * Builds one-step tours whose step settings ask for a PDF at 80 by 80 from a given URL, and checks
 * two failures: a path the test server doesn't serve and a local port where nothing answers. Each
 * must show the error_loading_file toast and close the tutorial. Last, the dialog is closed as
 * soon as its view exists while a reachable PDF downloads; after the request is seen and time has
 * passed, no tutorial may be showing.
 */
package app.player.tutorial2

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.player.tutorial2.TutorialGuideDialogTest.Companion.tutorial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class TutorialGuideDialogPdfErrorTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    /**
     * step_settings is a JSON string nested inside the tour JSON, hence the escaped quotes; url is
     * inserted as it is, so it must not contain a quote.
     */
    private fun pdfTour(url: String) = """{"tour_id":"502","application_id":"11","tour_title":"Handbook","steps":[{"step_id":"5024","step_order":"4",
        "step_type":"tutorial","step_title":"Handbook","step_description":"The field handbook.",
        "step_settings":"{\"stepType\":\"pdf\",\"stepHeight\":\"80\",\"stepWidth\":\"80\",\"pdfUrl\":\"$url\"}"}]}"""

    @Test
    fun pdfThatCannotBeDownloadedClosesTheTutorialWithAnError() {
        val host = sdk.startLoggedIn()
        val error = host.getString(R.string.error_loading_file)
        for (url in listOf("${sdk.server.url}/media/missing.pdf", "http://127.0.0.1:1/handbook.pdf")) {
            // Reset for each URL, so the toast checked next comes from this case and not from the
            // previous one.
            ShadowToast.reset()
            PlayerSDKUtils.getInstance().showTutorialView(host, pdfTour(url))
            sdk.waitFor("the error on $url") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(error, ShadowToast.getTextOfLatestToast())
            sdk.waitFor("the tutorial to close") { tutorial(host) == null }
        }

        // Closed while its PDF is still downloading, the tutorial leaves the app running when the file arrives.
        host.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                v.findViewById<View>(R.id.iv_TutorialClose).performClick()
            }
        }, false)
        PlayerSDKUtils.getInstance().showTutorialView(host, pdfTour("${sdk.server.url}/media/handbook.pdf"))
        // The download must have reached the server before idling, so its response arrives after
        // the close.
        sdk.waitFor("the download") { "GET /media/handbook.pdf" in sdk.server.requests }
        sdk.idle(20_000)
        assertNull(tutorial(host))
    }
}
