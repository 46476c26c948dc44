/*
 * Plays the smart tips of the example schedule screen: the screen's notification guide is closed
 * first, then one tip appears as a guidance icon beside its target and another as a translucent
 * cover over its target, each with a bubble. The test then checks the shown-tooltip insight
 * events, hideTooltip, and that showTooltip fetches steps missing from the stored tours. Views are
 * found by the numeric ids and tags the SDK gives them, which match the step ids.
 */
package org.zenvenix.player.feature.tooltip

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.notification.dialog.NotificationGuideDialog
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.popuptooltip.IPSDKSmartTipView

@RunWith(RobolectricTestRunner::class)
class SmartTipsTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    /**
     * Screen x and y followed by width and height, for comparing a view's placement with its
     * target's.
     */
    private fun bounds(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }.toList() + listOf(view.width, view.height)

    @Test
    fun smartTipsAnchorOnTheirTargetsShowTheirBubblesGoOnHideAndFetchMissingSteps() {
        val host = sdk.startLoggedIn()
        sdk.waitFor("the analytics client") { AppSessionManager(host).getAppSecret() != null }
        val schedule = Robolectric.buildActivity(ExampleScheduleActivity::class.java).setup().get()
        val decor = schedule.window.decorView as ViewGroup
        // The screen's notification guide comes first; its tips show once it is closed.
        sdk.waitFor("the notification guide") { schedule.supportFragmentManager.fragments.any { it is NotificationGuideDialog } }
        // 3.5 s of looper time with the guide still open adds no icon, so the tips wait on the
        // guide rather than on a delay.
        sdk.idle(3500)
        assertNull(decor.findViewById(5041))
        schedule.supportFragmentManager.fragments.filterIsInstance<NotificationGuideDialog>().single().requireView()
            .findViewById<View>(R.id.tv_notification_preview_dont_show_again).performClick()

        sdk.waitFor("the guidance icon") { decor.findViewById<View>(5041) != null }
        val icon = decor.findViewById<View>(5041)
        val save = bounds(schedule.findViewById(7102))
        assertSame(decor, icon.parent)
        // The icon is a direct child of the decor view, placed at the target's right edge: x plus
        // width from the target's screen bounds.
        assertEquals((save[0] + save[2]).toFloat(), icon.x)
        sdk.idle(100)
        // Looked up anew on each call, since the bubble is removed and recreated; null while it is
        // hidden.
        val bubble = { decor.findViewWithTag<IPSDKSmartTipView>("tooltipTitle_5041") }
        assertEquals("Saved shifts are shared with the team.", bubble()!!.findViewById<TextView>(R.id.tvSmartTipTitle).text)
        // The bubble opens on its own, so the first tap hides it and the second brings it back.
        icon.performClick()
        sdk.idle(100)
        assertNull(bubble())
        icon.performClick()
        sdk.idle(100)
        assertEquals("Saved shifts are shared with the team.", bubble()!!.findViewById<TextView>(R.id.tvSmartTipTitle).text)

        val cover = decor.findViewById<View>(5042)
        assertEquals(bounds(schedule.findViewById(7103)), bounds(cover))
        assertEquals(0.7f, cover.alpha)
        cover.performClick()
        sdk.idle(100)
        assertEquals("Only a shift lead can delete shifts.", decor.findViewWithTag<IPSDKSmartTipView>("tooltipTitle_5042")!!
            .findViewById<TextView>(R.id.tvSmartTipTitle).text)
        // Three shown events: 5041 twice, from the automatic show and the reopening tap, and 5042
        // once; sorted because background delivery order is not fixed.
        sdk.waitFor("the tooltip-shown insights") { sdk.server.events.count { it.eventType == "mi_tooltip_shown" } == 3 }
        assertEquals(listOf("5041", "5041", "5042"), sdk.server.events.filter { it.eventType == "mi_tooltip_shown" }
            .map { Regex("\"tooltip_id\":\"(\\d+)\"").find(it.json)!!.groupValues[1] }.sorted())

        PlayerSDKUtils.getInstance().hideTooltip(schedule)
        assertNull(decor.findViewById(5041))
        assertNull(decor.findViewById(5042))
        assertNull(bubble())
        assertNull(decor.findViewWithTag("tooltipTitle_5042"))

        // Removes tour 504's steps from the stored tours through a Gson round trip, so showTooltip
        // has to fetch them again; the final assert checks they are stored back in order.
        val session = AppSessionManager(schedule)
        val stored = Gson().toJsonTree(session.tours).asJsonArray
        stored.map { it.asJsonObject }.single { it["tour_id"].asString == "504" }.remove("steps")
        session.tours = Gson().fromJson(stored, Array<Tour>::class.java).toList()
        assertFalse(Gson().toJson(session.tours).contains("\"5041\""))
        PlayerSDKUtils.getInstance().showTooltip(schedule)
        sdk.waitFor("the fetched tips") { decor.findViewById<View>(5041) != null && decor.findViewById<View>(5042) != null }
        assertEquals(listOf("5041", "5042"), session.tours.single { it.tour_id == "504" }.steps.map { it.step_id })
    }
}
