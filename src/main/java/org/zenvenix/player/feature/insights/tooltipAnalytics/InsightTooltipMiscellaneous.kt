/*
 * Holds tooltip event details that Gson reads from and writes to JSON, with each @SerializedName
 * giving the snake_case key for its property.
 */
package org.zenvenix.player.feature.insights.tooltipAnalytics

import com.google.gson.annotations.SerializedName

data class InsightTooltipMiscellaneous(
    @SerializedName("display_name")
    var displayName: String? = null,
    @SerializedName("event_end_time")
    var eventEndTime: Long? = null,
    @SerializedName("event_start_time")
    var eventStartTime: Long? = null,
    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null,
    var url: String? = "",
    @SerializedName("tooltips_details")
    var toolTipDetails: List<Any>? = null,
)
