/*
 * Runs SyncWorker against a StandInServer whose data is the default set plus a second application
 * with its own category and tour. It then checks that the session's tours and organization JSON
 * are refreshed. The server field writes that data to a temporary directory, starts the server and
 * sets the player.server.url system property before the test logs in. The test changes tours on
 * the server, makes application 11's stored modification date stale, enqueues the worker once,
 * waits for each effect and finally counts the requests the server logged.
 */
package org.zenvenix.player.feature.autoSync.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.guide.constants.GuideConstants
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.stubs.server.StandInServer
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val sdk = SdkHost()
    /** The stand-in with a second application of the first organization: copies of 11, its category 32 and tour 503. */
    private val server = JsonParser.parseString(File(StandInServer.defaultDataDir(), "data.json").readText()).asJsonObject.let { data ->
        fun copy(list: String, index: Int, vararg fields: Pair<String, String>) = data.getAsJsonArray(list).add(
            data.getAsJsonArray(list)[index].asJsonObject.deepCopy().apply { fields.forEach { addProperty(it.first, it.second) } })
        copy("applications", 0, "application_id" to "12", "title" to "Acme Stock App")
        copy("categories", 1, "category_id" to "33", "application_id" to "12")
        copy("tours", 3, "tour_id" to "507", "category_id" to "33", "tour_title" to "Count stock")
        val dir = Files.createTempDirectory("stand-in").toFile()
        File(dir, "data.json").writeText(data.toString())
        StandInServer(dir).start().also { System.setProperty("player.server.url", it.url) }
    }

    @After
    fun tearDown() {
        // This server is owned by the test and is shut down along with the host.
        server.shutdown()
        sdk.close()
    }

    @Test
    fun syncRefreshesTheChangedApplicationAndToursAndTellsTheList() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        val told = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(host).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { told.add(intent) }
        }, IntentFilter(GuideConstants.updateScreenEvent))
        // Tour 503 is retitled and 501 unpublished. Tour 507, which belongs to the added
        // application, is also retitled.
        server.changeTour("503", title = "Plan a shift, step by step")
        server.changeTour("501", published = false)
        server.changeTour("507", title = "Count the stock")
        // Lowering application 11's stored modification date below the server's makes the worker
        // refetch it; the wait below expects the server's value afterwards.
        session.orgJson = JSONObject(session.orgJson).apply { getJSONObject("11").put("modification_date", "1716000000") }.toString()

        WorkManager.getInstance(host).enqueue(OneTimeWorkRequest.from(SyncWorker::class.java))

        // Each wait polls for one effect: the retitled 503, the removal of unpublished 501, the
        // other application's retitled tour, and the refetched modification date.
        sdk.waitFor("the synced tours") { session.tours.any { it.tour_title == "Plan a shift, step by step" } }
        sdk.waitFor("the unpublished tour gone") { session.tours.none { it.tour_id == "501" } }
        sdk.waitFor("the other application's synced tour") { session.tours.any { it.tour_title == "Count the stock" } }
        sdk.waitFor("the refetched application") { JSONObject(session.orgJson).getJSONObject("11").optString("modification_date") == "1717000000" }
        // The refreshed 503 replaces the old entry instead of being added beside it, and unchanged
        // 502 remains.
        assertEquals(1, session.tours.count { it.tour_id == "503" })
        assertTrue(session.tours.any { it.tour_id == "502" })
        // Each changed category (31, 32, 33) fetched once.
        assertEquals(3, server.requests.count { it == "GET /v3/category" })
        assertTrue(server.requests.containsAll(listOf("GET /v3/organization/signature", "GET /organization-v3-101/json/timestamp.json")))
        // told fills only when the list-update event goes out on the local broadcast.
        assertFalse(told.isEmpty())
    }
}
