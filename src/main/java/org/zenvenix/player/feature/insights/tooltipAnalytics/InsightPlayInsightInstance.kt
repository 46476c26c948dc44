/*
 * A Gson record of one tooltip play's timing, in epoch milliseconds.
 */
package org.zenvenix.player.feature.insights.tooltipAnalytics

import com.google.gson.annotations.SerializedName

/**
 * Both times default to the time the object is created, so the duration is zero until they are
 * set.
 */
data class InsightPlayInsightInstance(
    @SerializedName("event_start_time")
    var eventStartTime:Long=System.currentTimeMillis(),
    @SerializedName("event_end_time")
    var eventEndTime:Long=System.currentTimeMillis()
)
