/*
 * Drives the insights object from PlayerSDKUtils directly. Steps and tooltips are queued with the
 * add calls, each callAnalyticsAPI posts one event built from what was queued, and a search is
 * collected and then pushed on its own. The test reads back what sdk.server recorded and parses
 * each event's miscellaneous object.
 */
package org.zenvenix.player.feature.insights

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class LogGuideEventTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    /**
     * single() throws unless exactly one event of that type was recorded.
     */
    private fun miscellaneous(eventType: String): JsonObject = JsonParser.parseString(
        sdk.server.events.single { it.eventType == eventType }.json).asJsonObject["miscellaneous"].asJsonObject

    @Test
    fun insightsObjectPostsSignedTutorialTooltipAndSearchEvents() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        sdk.waitFor("the analytics client") { session.getAppSecret() != null }
        val insights = PlayerSDKUtils.getInstance().getInsightsObject(host)

        insights.addEventData("5021", "Welcome", "1")
        insights.addEventData("5022", "Open an order", "2")
        // The first argument is 1 here and 0 for the tooltip call; the tutorial event's
        // guide_complete is later read back as 1.
        insights.callAnalyticsAPI(1, "502", "11", "mi_tutorial_guide_play", "inline", "create_tutorial_guide")
        insights.addTooltipEvent("5041", "guidance", "https://google.com")
        // The same tooltip is added twice, yet the event must carry one tooltips_details entry.
        insights.addTooltipEvent("5041", "guidance", "https://google.com")
        insights.callAnalyticsAPI(0, "504", "11", "mi_tooltip_shown")
        insights.collectSearchEvent("shift", "1", false, "32")
        // The search waits while the two pushes succeed.
        sdk.waitFor("two recorded events") { sdk.server.events.size >= 2 }
        // The search is pushed only after both earlier events are recorded and the looper has
        // idled for another second.
        sdk.idle(1000)
        insights.pushSearchInsights()

        sdk.waitFor("three recorded events") { sdk.server.events.size >= 3 }
        assertEquals(setOf("mi_tutorial_guide_play 502", "mi_tooltip_shown 504", "mi_search 32"),
            sdk.server.events.map { "${it.eventType} ${it.entityCode}" }.toSet())
        // Every event carries user id 2001 from the logged-in session.
        assertEquals(setOf("2001"), sdk.server.events.map { it.userId }.toSet())
        val tutorial = miscellaneous("mi_tutorial_guide_play")
        assertEquals(1, tutorial["guide_complete"].asInt)
        // Step ids come back in the order they were added.
        assertEquals(listOf("5021", "5022"), tutorial["steps_details"].asJsonArray.map { it.asJsonObject["step_id"].asString })
        val tooltip = miscellaneous("mi_tooltip_shown")["tooltips_details"].asJsonArray.single().asJsonObject
        assertEquals("5041", tooltip["tooltip_id"].asString)
        assertEquals("shift", miscellaneous("mi_search")["search_keyword"].asString)
    }
}
