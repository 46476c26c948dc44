/*
 * Seeds tour 501 as watch_later and 502 as dont_show_again, then opens the notification list from
 * the home toolbar menu. By default the list shows watch-later tours, and the don't-show button
 * switches it to dont_show_again tours. Show-again on a row removes that tour's saved status,
 * which leaves the list empty.
 */
package org.zenvenix.player.feature.notification.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class NotificationListTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun menuListsWatchLaterAndDontShowToursAndShowAgainDropsTheStatus() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        val statuses = JSONObject()
        // Each status is saved as Gson JSON of a NotificationStatus, keyed by tour id in one
        // JSONObject.
        mapOf("501" to "watch_later", "502" to "dont_show_again").forEach { (id, status) ->
            statuses.put(id, Gson().toJson(NotificationStatus().apply { tourId = id; notificationStatus = status; notificationDisplayCount = 1 }))
        }
        session.saveNotificationStatusList(statuses.toString())
        val home = sdk.openHome(host)
        sdk.idle(200)
        home.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
            .findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ipsdk_action_notification, 0)
        sdk.idle(200)

        val screen = (home.supportFragmentManager.findFragmentById(R.id.container) as NotificationListFragment).requireView()
        val list = screen.findViewById<RecyclerView>(R.id.rvNotificationList)
        // rows and titles are lambdas, so each call reads the children the list holds after it
        // rebinds.
        val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
        val titles = { rows().map { it.findViewById<TextView>(R.id.tvNotificationView_title).text.toString() } }
        assertEquals(listOf("Create a work order"), titles())

        screen.findViewById<View>(R.id.btNotificationListDontShow).performClick()
        sdk.idle(100)
        assertEquals(listOf("Welcome to work orders"), titles())
        // Show again on 502's row deletes its key from the saved statuses while 501's stays, and
        // the empty view shows because no dont_show_again tour is left.
        rows().single().findViewById<View>(R.id.tvNotificationShowAgain).performClick()
        sdk.idle(100)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.icld_emptyscreen).visibility)
        assertFalse(session.loadNotificationStatuses().has("502"))
        assertTrue(session.loadNotificationStatuses().has("501"))
    }
}
