/*
 * Holds one search event's keyword, results, user and timing for Gson, mapping each annotated
 * property to a snake_case JSON key.
 */
package org.zenvenix.player.feature.insights.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null; url has no annotation, so Gson uses its
 * property name.
 */
data class IPSDKSearchInsight(
    @SerializedName("search_keyword")
    var searchKeyword: String? = null,
    @SerializedName("results_returned")
    var resultsReturned: String? = null,
    @SerializedName("search_result_clicked")
    var searchResultClicked: Boolean? = null,
    @SerializedName("display_name")
    var displayName: String? = null,
    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null,
    @SerializedName("event_start_time")
    var eventStartTime: Long? = null,
    @SerializedName("event_end_time")
    var eventEndTime: Long? = null,
    var url: String? = null,
)
