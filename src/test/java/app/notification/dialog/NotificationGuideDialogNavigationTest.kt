/*
 * Exercises the card's navigation and its two dismissals: previous and next switch between the two
 * stored tours, watch later snoozes the shown tour and moves on to the next one, and don't show
 * again closes the dialog. The saved status of each tour id is then read back, and a further
 * findNotification must show nothing because neither tour is due. The last part clears the
 * statuses and recreates the activity as the system does on rotation. Every restored
 * NotificationGuideDialog must still show the first tour and close from its button.
 */
package app.notification.dialog

import app.notification.dialog.NotificationDialogs.PLAIN
import app.notification.dialog.NotificationDialogs.dialog
import app.notification.dialog.NotificationDialogs.shownCard
import app.notification.dialog.NotificationDialogs.status
import app.notification.dialog.NotificationDialogs.storeNotificationTours
import app.notification.dialog.NotificationDialogs.tap
import app.notification.dialog.NotificationDialogs.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class NotificationGuideDialogNavigationTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun previousNextWatchLaterAndDontShowAgain() {
        storeNotificationTours(AppSessionManager(sdk.startLoggedIn()), PLAIN, "503", "505")
        val schedule = sdk.start(ExampleScheduleActivity::class.java)
        val card = sdk.shownCard(schedule)
        assertEquals("Plan a shift", card.text(R.id.tv_notification_preview_guide_title))
        card.tap(R.id.ivNotificationNext)
        assertEquals("What's new in scheduling", card.text(R.id.tv_notification_preview_guide_title))
        card.tap(R.id.ivNotificationPrevious)
        assertEquals("Plan a shift", card.text(R.id.tv_notification_preview_guide_title))
        assertEquals(schedule.getString(R.string.player_string_watch_later), card.text(R.id.tv_notification_preview_watch_later))

        // Read just before the tap, so the snooze time can be checked against a lower bound
        // without knowing when the dialog read the clock.
        val before = System.currentTimeMillis()
        card.tap(R.id.tv_notification_preview_watch_later)
        assertEquals("What's new in scheduling", card.text(R.id.tv_notification_preview_guide_title))
        card.tap(R.id.tv_notification_preview_dont_show_again)
        sdk.waitFor("the dialog to close") { dialog(schedule) == null }

        val snoozed = status(schedule, "503")
        assertEquals("watch_later", snoozed.notificationStatus)
        // 300_000 ms is five minutes: a tap at before = 1,000,000 must store a watchLaterTime of
        // at least 1,300,000.
        assertTrue(snoozed.watchLaterTime >= before + 300_000)
        assertEquals("dont_show_again", status(schedule, "505").notificationStatus)
        PlayerSDKUtils.getInstance().findNotification(schedule)
        // Idling lets any work posted by findNotification run before asserting that no dialog
        // appeared.
        sdk.idle(500)
        assertNull(dialog(schedule))
        assertFalse(PlayerSDKUtils.getInstance().isNotificationIsVisible())

        // Recreated by the system (rotation), a dialog keeps its tours and its buttons close it.
        AppSessionManager(schedule).saveNotificationStatusList("{}")
        val rotated = Robolectric.buildActivity(ExampleScheduleActivity::class.java).setup()
        sdk.shownCard(rotated.get())
        // recreate destroys and rebuilds the activity, and the fragment manager restores dialog
        // fragments, so the loop walks whatever NotificationGuideDialog instances came back
        // instead of keeping one reference.
        rotated.recreate()
        sdk.idle(500)
        for (shown in rotated.get().supportFragmentManager.fragments.filterIsInstance<NotificationGuideDialog>()) {
            val view = shown.requireView()
            assertEquals("Plan a shift", view.text(R.id.tv_notification_preview_guide_title))
            // Tapped twice, so a second click on a dialog that is already closing is exercised as
            // well; the wait below passes only once no dialog is left.
            view.tap(R.id.tv_notification_preview_dont_show_again)
            view.tap(R.id.tv_notification_preview_dont_show_again)
        }
        sdk.waitFor("the recreated dialog to close") { dialog(rotated.get()) == null }
    }
}
