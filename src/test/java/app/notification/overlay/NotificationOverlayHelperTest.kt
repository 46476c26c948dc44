/*
 * Tabulates when NotificationOverlayHelper.showOverlayIfNeeded reports tour 505 as due, first with
 * no stored tour list and then with one. Each call to the local due helper overwrites the whole
 * saved status list with at most one entry for 505 and asks the helper again, so the cases don't
 * depend on each other.
 */
package app.notification.overlay

import app.notification.dialog.NotificationDialogs.PLAIN
import app.notification.dialog.NotificationDialogs.storeNotificationTours
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class NotificationOverlayHelperTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    /**
     * Builds one serialized NotificationStatus; watchLaterIn is an offset from now in ms, so
     * 60_000 puts the snooze a minute ahead and -1_000 a second in the past.
     */
    private fun status(status: String, count: Int, watchLaterIn: Long = 0) = Gson().toJson(NotificationStatus().also {
        it.notificationStatus = status
        it.notificationDisplayCount = count
        it.watchLaterTime = System.currentTimeMillis() + watchLaterIn
    })

    @Test
    fun dueToursFollowTheFrequencyAndWatchLaterRules() {
        val session = AppSessionManager(sdk.startLoggedIn())
        // Saved before the activity starts, so the screen opens with 505 already shown twice,
        // which the first case below treats as not due.
        session.saveNotificationStatusList(JSONObject().put("505", status("dont_show_again", 2)).toString())
        val schedule = sdk.start(ExampleScheduleActivity::class.java)
        fun due(status: String?): Boolean {
            session.saveNotificationStatusList(JSONObject().apply { status?.let { put("505", it) } }.toString())
            return NotificationOverlayHelper.showOverlayIfNeeded(schedule)
        }
        // 505: frequency 2
        assertEquals(false, due(status("dont_show_again", 2)))
        // With frequency 2, dont_show_again is due only below the count (1 is due, 2 is not), a
        // future snooze is never due, and an expired snooze is due even at count 2.
        assertEquals(false, due(status("watch_later", 3, 60_000)))
        assertEquals(true, due(status("dont_show_again", 1)))
        assertEquals(true, due(status("watch_later", 2, -1_000)))

        // Once the tour list is stored, dont_show_again is not due even at count 0, while an
        // expired snooze and a missing status are still due.
        storeNotificationTours(session, PLAIN, "505")
        assertEquals(false, due(status("dont_show_again", 0)))
        assertEquals(false, due(status("watch_later", 1, 60_000)))
        assertEquals(true, due(status("watch_later", 1, -1_000)))
        assertEquals(true, due(null))
    }
}
