/*
 * Checks auto-start notification tours on the schedule screen. Online, the tutorial opens directly
 * and the tour is stored as not to be shown again. With no active network, nothing stays on screen
 * and the SDK reports no visible notification.
 */
package app.notification.dialog

import android.net.ConnectivityManager
import app.notification.dialog.NotificationDialogs.AUTO_START
import app.notification.dialog.NotificationDialogs.TUTORIAL
import app.notification.dialog.NotificationDialogs.dialog
import app.notification.dialog.NotificationDialogs.status
import app.notification.dialog.NotificationDialogs.storeNotificationTours
import app.notification.dialog.NotificationDialogs.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class NotificationAutoStartTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun autoStartTutorialTourOpensTheTutorialWithoutThePreview() {
        storeNotificationTours(AppSessionManager(sdk.startLoggedIn()), AUTO_START, "502")
        val schedule = sdk.start(ExampleScheduleActivity::class.java)
        sdk.waitFor("the tutorial dialog") { dialog(schedule, TUTORIAL)?.view != null }
        // The first of four steps is showing.
        assertEquals("Step :  1/4", dialog(schedule, TUTORIAL)!!.requireView().text(R.id.tvStepCount))
        // No notification dialog is present under its default tag, so the preview was skipped.
        assertNull(dialog(schedule))
        assertEquals("dont_show_again", status(schedule, "502").notificationStatus)

        // Offline, an auto-start tour's hidden dialog closes instead of blocking the screen.
        storeNotificationTours(AppSessionManager(schedule), AUTO_START, "503")
        // A null active network makes the device look offline to the next screen.
        shadowOf(schedule.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = sdk.start(ExampleScheduleActivity::class.java)
        // There is nothing to wait for here, so the test idles for 500 ms and then checks that no
        // dialog is left.
        sdk.idle(500)
        assertNull(dialog(offline))
        assertFalse(PlayerSDKUtils.getInstance().isNotificationIsVisible())
    }
}
