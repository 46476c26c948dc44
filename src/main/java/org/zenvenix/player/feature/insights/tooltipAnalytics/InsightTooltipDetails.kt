/*
 * Describes one tooltip for Gson and nests its timed plays as InsightPlayInsightInstance entries
 * under tooltip_play_instances.
 */
package org.zenvenix.player.feature.insights.tooltipAnalytics

import com.google.gson.annotations.SerializedName

/**
 * The defaults differ by field: the ids start null, pageUrl and playInstanceId start empty,
 * rendered starts true, and both lists start empty rather than null.
 */
data class InsightTooltipDetails(
    @SerializedName("tooltip_id")
    var tooltipId:String?=null,
    @SerializedName("tooltip_type")
    var tooltipType:String?=null,
    @SerializedName("action_type")
    var actionType:ArrayList<String>?=ArrayList(),
    @SerializedName("rendered")
    var rendered:Boolean?=true,
    @SerializedName("page_url")
    var pageUrl:String?="",
    @SerializedName("play_instance_id")
    var playInstanceId:String?="",
    @SerializedName("tooltip_play_instances")
    var tooltipPlayInstances:ArrayList<InsightPlayInsightInstance> =ArrayList()
)
