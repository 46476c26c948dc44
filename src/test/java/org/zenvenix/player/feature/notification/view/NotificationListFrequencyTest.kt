/*
 * Checks that a watch-later tour is listed only once its display count is high enough. The listed
 * lambda saves statuses for 503 and 505 with the given count, replaces the home container with a
 * new NotificationListFragment so that it reads those statuses, and returns the row titles in
 * order.
 */
package org.zenvenix.player.feature.notification.view

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.R
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class NotificationListFrequencyTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun frequencyToursAreListedOnlyOnceShownAsOftenAsTheirFrequency() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        val home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java).setup().get()
        // Each call overwrites every saved status, so the two calls are independent.
        val listed = { count: Int ->
            val statuses = JSONObject()
            listOf("503", "505").forEach { id ->
                statuses.put(id, Gson().toJson(NotificationStatus().apply {
                    tourId = id; notificationStatus = "watch_later"; notificationDisplayCount = count }))
            }
            session.saveNotificationStatusList(statuses.toString())
            home.supportFragmentManager.beginTransaction().replace(R.id.container, NotificationListFragment.newInstance()).commitNow()
            sdk.idle(100)
            val list = home.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
                .findViewById<RecyclerView>(R.id.rvNotificationList)
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvNotificationView_title).text.toString() }
        }
        // At count 1 only one of the two tours is listed; at count 2 both are, in this order.
        assertEquals(listOf("Plan a shift"), listed(1))
        assertEquals(listOf("Plan a shift", "What's new in scheduling"), listed(2))
    }
}
