/*
 * Checks three ways a PlayerService run ends: a service created and destroyed before any activity
 * exists, a tour with no steps, and a step whose target view is not on the screen. The play lambda
 * trims a tour from session.tours to its first keep steps, in place, sends it through
 * executeInlineSteps from index 0, and builds the service from the started intent. Trims add up,
 * because later calls see the same tour objects.
 */
package org.zenvenix.player.feature

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.player.views.PlayerViewUtils
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun aServiceStoppedBeforeAnyScreenLeavesNoReceiverAnEmptyTourEndsAtOnceAndAMissingTargetEndsInTheNotFoundDialog() {
        // Restarted by the system before any screen of the app, then stopped.
        assertNull(PlayerViewUtils().getCurrentActivity())
        // This service runs with no current activity; later, while another service plays a step,
        // its player must still be null.
        val stopped = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 0).destroy().get()

        val host = sdk.startLoggedInController().get()
        val tours = AppSessionManager(host).tours
        val play = { tourId: String, keep: Int ->
            val tour = tours.first { it.tour_id == tourId }
            tour.steps = tour.steps.take(keep)
            PlayerSDKUtils.getInstance().executeInlineSteps(host, 0, Gson().toJson(tour))
            Robolectric.buildService(PlayerService::class.java, shadowOf(sdk.app).nextStartedService).create().startCommand(0, 0)
        }

        // Only the running service plays the step.
        tours.first { it.tour_id == "501" }.apply { steps = steps.filter { it.step_type == "video" } }
        val video = play("501", 1)
        val content = host.findViewById<ViewGroup>(android.R.id.content)
        sdk.waitFor("the video step") { content.findViewById<View>(4987) != null }
        assertNull(stopped.player)
        video.destroy()

        // With keep 0, take yields an empty step list.
        val empty = play("501", 0)
        // After 1100 ms of idle time, the empty tour has stopped the service and shown the finish
        // toast.
        sdk.idle(1100)
        assertTrue(shadowOf(empty.get()).isStoppedBySelf)
        assertEquals("Guide finished", ShadowToast.getTextOfLatestToast())
        empty.destroy()

        val elsewhere = play("503", 1)
        var dialog: AlertDialog? = null
        // Polls up to 150 times, each round idling the looper for 100 ms and sleeping 100 ms of
        // real time, which gives about 30 s at most until an AlertDialog shows.
        repeat(150) {
            if (dialog == null) {
                sdk.idle(100)
                Thread.sleep(100)
                dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            }
        }
        assertEquals("The screen element for this step was not found.",
            dialog!!.findViewById<TextView>(android.R.id.message).text.toString())
        // Confirming the not-found dialog stops the service, and no guide-play event is pushed for
        // that run.
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sdk.idle(100)
        assertTrue(shadowOf(elsewhere.get()).isStoppedBySelf)
        assertTrue(sdk.server.events.none { it.eventType == "mi_guide_play" })
    }
}
