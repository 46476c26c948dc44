/*
 * Starts guide playback at a chosen step: it launches PlayerService, stores the parsed tour's
 * steps in the shared TourStepsHolder, then sends the inline guide play event as a local broadcast
 * one second later from the main thread. The steps are set before the delayed broadcast is queued,
 * so they are in place when the event goes out.
 */
package app.guide.callback

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.analytics.AppUtils
import app.analytics.TourStepsHolder
import app.guide.constants.GuideConstants
import com.google.gson.Gson
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.restapi.model.Tour

object InlineGuideLauncher {

    fun startInlineGuide(context: Activity, stepIndex: Int = 0, tourJsonString: String) {

        val serviceIntent = Intent(context, PlayerService::class.java)
        // From API 26 a service started with startForegroundService must call startForeground soon
        // afterwards, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }

        val eventIntent = Intent(GuideConstants.INLINE_GUIDE_PLAY_EVENT)
        eventIntent.putExtra(
            GuideConstants.EVENT_EVENT_KEY,
            GuideConstants.INLINE_GUIDE_PLAY_EVENT
        )
        eventIntent.putExtra("event_step_index", stepIndex)

        // Gson throws on malformed JSON; by this point the service has already been started.
        val tour = Gson().fromJson(tourJsonString, Tour::class.java)

        TourStepsHolder.steps = tour.steps

        // Give the player service time to start before sending the event
        Handler(Looper.getMainLooper()).postDelayed({
            AppUtils.sendLocalBroadcast(context, eventIntent)
        }, 1000)
    }
}
