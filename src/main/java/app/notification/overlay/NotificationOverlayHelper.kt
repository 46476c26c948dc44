/*
 * Decides whether the current activity has overlay guide tours due and, if so, shows them in one
 * shared guide dialog. showOverlayIfNeeded reads the stored tours and keeps those whose URL is the
 * activity's class name, whose app name is its package and whose type contains "overlay_guide". It
 * then checks each against its saved display status. A static showing flag on the dialog class
 * keeps a second call from opening the dialog again while it is up, and a failed show or a call
 * with no due tours clears the flag.
 */
package app.notification.overlay

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.notification.dialog.NotificationGuideDialog
import com.google.gson.Gson
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

object NotificationOverlayHelper {

   /**
    * A single dialog instance held by this object and reused for every activity and call.
    */
   private val dialog = NotificationGuideDialog()

    private fun shouldShowNotification(
        manager: AppSessionManager,
        tour: Tour
    ): Boolean {
        val allNotification = manager.notificationList
        Timber.e(" notification list = ${Gson().toJson(allNotification)}")

        val tourSettings = CommonUtil.getTourSettings(tour.tour_settings)
        Timber.e(" tourSettings list = ${Gson().toJson(tourSettings)}")

        // A tour with no saved status entry is always due.
        return if (allNotification.has(tour.tour_id)) {

            val notificationStatus: NotificationStatus = Gson().fromJson(allNotification.optString(
                tour.tour_id
            ), NotificationStatus::class.java)

            if (tourSettings.mobileNotificationSettings != null &&
                tourSettings.mobileNotificationSettings!!.isFrequencyEnabled) {
                val frequency = tourSettings.mobileNotificationSettings!!.frequencyNumber!!.toInt()
                // E.g. frequency 3 with a display count of 2 returns true; at count 3 it falls
                // through to the watch-later check.
                if (frequency > notificationStatus.notificationDisplayCount) {
                    return true
                }
            }
            // A tour put off with "watch later" shows again once its watch-later time has passed
            notificationStatus.notificationStatus.equals("watch_later", false)
                && System.currentTimeMillis() > notificationStatus.watchLaterTime
        } else {
            true
        }
    }

    private fun createNotificationView(activity: Activity, tour: Tour): View {
        val inflater = LayoutInflater.from(activity)
        val overlayView = inflater.inflate(R.layout.ipsdk_notification_view, null)

        // Inflating with a null parent drops the root's own layout params, so MATCH_PARENT in both
        // directions is set on the view below.
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        overlayView.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guide_title).text =
            tour.tour_title


        // Set the layout parameters of the view
        overlayView.layoutParams = params

        // Fixed id for the overlay view
        overlayView.id = 4987
        return overlayView
    }

   /**
    * Any exception is logged and not rethrown, including a ClassCastException for an activity that
    * is not an AppCompatActivity; it clears the showing flag, so a later call can try again.
    */
   private fun showNotificationDialog(activity: Activity, list: MutableList<Tour>) {
        try {
            dialog.setGuideList(list)
            dialog.show(
                (activity as AppCompatActivity).supportFragmentManager,
                NotificationGuideDialog::class.java.name
            )
        } catch (e: Exception) {
            Timber.e("Exception caught in showNotification ${e.message}")
            NotificationGuideDialog.setGuideShowing(false)
        }
    }



   /**
    * Returns true whenever at least one tour is due, even if the dialog was already showing and
    * nothing new was opened.
    */
   fun showOverlayIfNeeded(activity: Activity): Boolean {
        val sessionManager = AppSessionManager(activity)

        val tours = mutableListOf<Tour>()

        // Fetch all stored tours and keep the overlay guides of this activity that are due.
        val allOverlayTours = sessionManager.tours
        if (allOverlayTours != null && allOverlayTours.size > 0) {
            val selectedTours = allOverlayTours.filter { tour ->
                tour.tour_url == activity.javaClass.name &&
                tour.app_name == activity.packageName &&
                tour.tour_type.contains("overlay_guide") &&
                shouldShowNotification(sessionManager, tour)
            }
            tours.addAll(selectedTours)
        }


        return when {
            tours.size > 0 -> {
                // The flag is set before showing so a repeated call cannot open the dialog twice.
                if (!NotificationGuideDialog.isGuideShowing()) {
                    NotificationGuideDialog.setGuideShowing(true)
                    showNotificationDialog(activity, tours)

                }
                true
            }

            else -> {
                // With no due tours the flag is cleared, so the next call that finds some can show
                // the dialog.
                NotificationGuideDialog.setGuideShowing(false)
                false
            }
        }
    }
}
