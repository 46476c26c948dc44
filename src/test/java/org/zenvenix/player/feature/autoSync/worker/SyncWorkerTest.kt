package org.zenvenix.player.feature.autoSync.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.guide.constants.GuideConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun syncRefreshesTheChangedApplicationAndToursAndTellsTheList() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        val told = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(host).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { told.add(intent) }
        }, IntentFilter(GuideConstants.updateScreenEvent))
        sdk.server.changeTour("503", title = "Plan a shift, step by step")
        sdk.server.changeTour("501", published = false)
        session.orgJson = JSONObject(session.orgJson).apply { getJSONObject("11").put("modification_date", "1716000000") }.toString()

        WorkManager.getInstance(host).enqueue(OneTimeWorkRequest.from(SyncWorker::class.java))

        sdk.waitFor("the synced tours") { session.tours.any { it.tour_title == "Plan a shift, step by step" } }
        sdk.waitFor("the unpublished tour gone") { session.tours.none { it.tour_id == "501" } }
        sdk.waitFor("the refetched application") { JSONObject(session.orgJson).getJSONObject("11").optString("modification_date") == "1717000000" }
        assertEquals(1, session.tours.count { it.tour_id == "503" })
        assertTrue(session.tours.any { it.tour_id == "502" })
        assertTrue(sdk.server.requests.containsAll(listOf("GET /v3/organization/signature", "GET /organization-v3-101/json/timestamp.json")))
        assertFalse(told.isEmpty())
    }
}
