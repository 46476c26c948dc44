/*
 * Helpers that turn stored tours into notification tours and read back the dialogs and per-tour
 * status that the schedule screen produces. Tags, views and status all come from the activity and
 * its stored session, so callers pass the activity they started.
 */
package app.notification.dialog

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

/** Test support shared by the notification dialog tests. */
object NotificationDialogs {
    /**
     * The fragment tag of the tutorial dialog, which is its class name held as a string.
     */
    const val TUTORIAL = "app.player.tutorial2.TutorialGuideDialog"
    const val PLAIN = """{"isVideoNotification":false,"isFrequencyEnabled":false,"isAutoStartNotification":false}"""
    const val AUTO_START = """{"isVideoNotification":false,"isFrequencyEnabled":false,"isAutoStartNotification":true}"""

    /**
     * The default tag is the notification dialog's class name; the result is null while no such
     * fragment is added.
     */
    fun dialog(activity: AppCompatActivity, tag: String = NotificationGuideDialog::class.java.name) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    fun SdkHost.shownCard(activity: AppCompatActivity): View {
        waitFor("the notification dialog") { dialog(activity)?.view != null }
        return dialog(activity)!!.requireView()
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun View.tap(id: Int) = findViewById<View>(id).performClick()

    fun status(activity: AppCompatActivity, tourId: String): NotificationStatus =
        Gson().fromJson(AppSessionManager(activity).notificationStatusList.getString(tourId), NotificationStatus::class.java)

    /** Makes the stored tours [ids] notification tours of the schedule screen with these mobile settings. */
    fun storeNotificationTours(session: AppSessionManager, settings: String, vararg ids: String) {
        // The tours are changed in place and assigned back, so the session stores the new values;
        // other tours keep theirs.
        session.tours = session.tours.onEach {
            if (it.tour_id in ids) {
                it.tour_type = "overlay_guide"
                it.tour_url = ExampleScheduleActivity::class.java.name
                // With AUTO_START this stores
                // {"mobileNotificationSettings":{..."isAutoStartNotification":true}}.
                it.tour_settings = "{\"mobileNotificationSettings\":$settings}"
            }
        }
    }
}
