/*
 * Carries one analytics event as a Gson-mapped data class whose nullable properties all default to
 * null. Each @SerializedName gives the snake_case JSON key that Gson reads and writes. An event
 * fills only the group of fields that fits its kind. Under Gson's default settings, fields left
 * null are dropped from the output.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor.
 * Gson can use it, so fields absent from the JSON keep null. The generated equals, hashCode and
 * copy cover all seventeen properties.
 */
data class InsightAnalyticsMiscellaneous(

    /* default data point */

    @SerializedName("display_name")
    var displayName: String? = null,

    @SerializedName("event_end_time")
    var eventEndTime: Long? = null,

    @SerializedName("event_start_time")
    var eventStartTime: Long? = null,

    @SerializedName("guide_complete")
    var guideComplete: Int? = null,

    @SerializedName("guide_id")
    var guideId: String? = null,

    @SerializedName("guide_open")
    var guideOpen: Int? = null,

    @SerializedName("is_new_user")
    var isNewUser: Boolean? = null,

    @SerializedName("play_instance_id")
    var playInstanceId: String? = null,

    @SerializedName("steps_details")
    var stepsDetails: List<InsightAnalyticsStepsDetail>? = null,

    @SerializedName("trigger_source")
    var triggerSource: String? = null,

    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null,

    /* Page Load */
    @SerializedName("url")
    var url: String? = null,

    /* Search Render and Click*/
    @SerializedName("source")
    var source: String? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("search_keyword")
    var searchKeyword: String? = null,

    @SerializedName("results_returned")
    var resultsReturned: Int? = null,

    @SerializedName("search_result_clicked")
    var searchResultClicked: Boolean? = null
)
