/*
 * Describes one tutorial insight event as a mutable record that Gson serializes under the
 * snake_case keys named on each field; callers set the fields after construction.
 */
package org.zenvenix.player.feature.insights.tutorialAnalytics

import com.google.gson.annotations.SerializedName
import org.zenvenix.player.restapi.model.ScreenSize

class InsightPayload {

    @SerializedName("app_code")
    var appCode: String? = null

    @SerializedName("client_code")
    var clientCode: String? = null

    @SerializedName("entity_code")
    var entityCode: String? = null

    /**
     * The time is kept as a String, so its format is whatever the caller sets.
     */
    @SerializedName("event_time")
    var eventTime: String? = null

    @SerializedName("event_type")
    var eventType: String? = null

    /**
     * Typed as Any so any object can sit under the miscellaneous key; Gson writes it using its
     * runtime class.
     */
    @SerializedName("miscellaneous")
    var insightAnalyticsMiscellaneous :Any? = null

    @SerializedName("org_id")
    var orgId: String? = null

    @SerializedName("role_id")
    var roleId: String? = null

    @SerializedName("screen_size")
    var screenSize: ScreenSize? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("user_agent")
    var userAgent: String? = null

    @SerializedName("user_id")
    var userId: String? = null

}
