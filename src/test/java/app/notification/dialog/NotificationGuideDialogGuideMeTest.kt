/*
 * Drives the guide-me path of the notification card under Robolectric: two tours are stored for
 * the session, a local broadcast receiver collects every "event_play_inline_guide" intent, and the
 * schedule screen is started so its card appears. The test moves to the second tour and taps
 * guide-me. It then checks that the player service was started, that the broadcast names
 * push_notification as its source, that the tour steps holder has exactly one step and that the
 * card dialog has closed. A later findNotification call must show the card again at the first
 * stored tour's title.
 */
package app.notification.dialog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.TourStepsHolder
import app.notification.dialog.NotificationDialogs.PLAIN
import app.notification.dialog.NotificationDialogs.dialog
import app.notification.dialog.NotificationDialogs.shownCard
import app.notification.dialog.NotificationDialogs.storeNotificationTours
import app.notification.dialog.NotificationDialogs.tap
import app.notification.dialog.NotificationDialogs.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class NotificationGuideDialogGuideMeTest {
    /**
     * A new host per test, closed in tearDown, which JUnit runs after every test even when it
     * fails.
     */
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun guideMeStartsThePlayerAndTheNextShowStartsAtItsFirstTour() {
        storeNotificationTours(AppSessionManager(sdk.startLoggedIn()), PLAIN, "503", "505")
        val played = ArrayList<Intent>()
        // Registered before the activity starts, so a broadcast sent while the card is being set
        // up is still recorded; the receiver only stores intents and the assertions read them
        // afterwards.
        LocalBroadcastManager.getInstance(sdk.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { played.add(intent) }
        }, IntentFilter("event_play_inline_guide"))
        val schedule = sdk.start(ExampleScheduleActivity::class.java)
        val card = sdk.shownCard(schedule)
        card.tap(R.id.ivNotificationNext)
        card.tap(R.id.tv_notification_preview_guideMe)
        // The broadcast can arrive after the tap returns, so the test waits on the list before
        // reading played[0], which would throw on an empty list.
        sdk.waitFor("the play broadcast") { played.isNotEmpty() }

        assertEquals(PlayerService::class.java.name, shadowOf(sdk.app).nextStartedService.component!!.className)
        assertEquals("push_notification", played[0].getStringExtra("event_source"))
        // Maps every held step to its step_id, so the assertion also fails if extra steps were
        // added.
        assertEquals(listOf("5051"), TourStepsHolder.steps.map { it.step_id })
        assertNull(dialog(schedule))

        PlayerSDKUtils.getInstance().findNotification(schedule)
        assertEquals("Plan a shift", sdk.shownCard(schedule).text(R.id.tv_notification_preview_guide_title))
    }
}
