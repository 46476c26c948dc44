/*
 * Opens the guide list from the host's launcher and checks four things: the listed titles, the
 * single unique background work it schedules, a manual sync from the toolbar that refetches the
 * organization JSON, and the exit dialog, which clears the pending token once confirmed.
 */
package org.zenvenix.player.feature.playerGuideList.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.zenvenix.player.R
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.MGPlayerApplication

@RunWith(RobolectricTestRunner::class)
class GuideListTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun launcherTapListsTheScreensToursSyncRefetchesAndExitAsksFirst() {
        val host = sdk.startLoggedIn()
        val home = sdk.openHome(host)
        sdk.waitFor("the guide list") { sdk.titles(home).isNotEmpty() }
        assertEquals(listOf("Welcome to work orders", "Create a work order"), sdk.titles(home))
        // Opening the list leaves exactly one work entry under the unique name IPSDK_WORKER.
        assertEquals(1, WorkManager.getInstance(sdk.app).getWorkInfosForUniqueWork("IPSDK_WORKER").get().size)

        sdk.server.changeTour("501", title = "Create an order")
        // Saving the request count lets the check below look only at requests made after the sync
        // was tapped.
        val fetches = sdk.server.requests.size
        home.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
            .findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ipsdk_action_sync, 0)
        sdk.waitFor("the synced list") { "Create an order" in sdk.titles(home) }
        assertTrue(sdk.server.requests.drop(fetches).any { it.startsWith("GET /v3/organization/json") })

        // A pending token is set so the test can see that a confirmed exit clears it.
        MGPlayerApplication.pendingToken = "pending"
        home.findViewById<View>(R.id.iv_close_sdk).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(home.getString(R.string.close_app_message), shadowOf(dialog).message)
        // Confirming finishes the home activity and sets MGPlayerApplication.pendingToken back to
        // null.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sdk.idle(100)
        assertTrue(home.isFinishing)
        assertNull(MGPlayerApplication.pendingToken)
    }
}
