/*
 * Checks the schedule screen when no tour list has been stored: the card shows the scheduling tour
 * with the bell and the video visible, no guide-me button, and a watch-later button labelled
 * Close. While the card is up, the notification-visible flag is set and the launcher is hidden.
 * Tapping Close must dismiss the dialog, end the ExoPlayer playback thread, clear the flag and
 * bring the launcher back. It must also save tour 505 as dont_show_again with a display count of
 * 1.
 */
package app.notification.dialog

import android.view.View
import app.notification.dialog.NotificationDialogs.dialog
import app.notification.dialog.NotificationDialogs.shownCard
import app.notification.dialog.NotificationDialogs.status
import app.notification.dialog.NotificationDialogs.tap
import app.notification.dialog.NotificationDialogs.text
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class NotificationGuideDialogTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun scheduleScreenShowsItsNotificationTourAndCloseCountsADisplay() {
        sdk.startLoggedIn()
        val schedule = sdk.start(ExampleScheduleActivity::class.java)
        val card = sdk.shownCard(schedule)
        assertEquals("What's new in scheduling", card.text(R.id.tv_notification_preview_guide_title))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.iv_notification_bell).visibility)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.exo_videoNotification_view).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.tv_notification_preview_guideMe).visibility)
        assertEquals("Close", card.text(R.id.tv_notification_preview_watch_later))
        assertTrue(PlayerSDKUtils.getInstance().isNotificationIsVisible())
        // The launcher is read only after idling; launcher() returns a nullable view, hence the
        // !!.
        sdk.idle(500)
        assertEquals(View.GONE, sdk.launcher(schedule)!!.visibility)

        // The player is held before the tap so it can still be checked once the dialog is gone;
        // its playback looper thread ending stands for the player being released.
        val player = card.findViewById<PlayerView>(R.id.exo_videoNotification_view).player as ExoPlayer
        card.tap(R.id.tv_notification_preview_watch_later)
        sdk.waitFor("the dialog to close") { dialog(schedule) == null }
        sdk.waitFor("the video player to be released") { !player.playbackLooper.thread.isAlive }
        assertFalse(PlayerSDKUtils.getInstance().isNotificationIsVisible())
        sdk.waitFor("the launcher back") { sdk.launcher(schedule)?.visibility == View.VISIBLE }
        // Close is stored as dont_show_again, not as a separate status, and this showing counts as
        // the first display.
        val saved = status(schedule, "505")
        assertEquals("dont_show_again", saved.notificationStatus)
        assertEquals(1, saved.notificationDisplayCount)
    }
}
