/*
 * Holds one tutorial analytics record as mutable nullable fields that Gson maps to and from
 * snake_case JSON keys. Every property defaults to null, so the data class also gets a no-argument
 * constructor, and a default Gson instance leaves unset fields out of the output.
 */
package org.zenvenix.player.feature.insights.tutorialAnalytics

import com.google.gson.annotations.SerializedName

/**
 * The field target puts SerializedName on the backing field, which Gson reads by reflection. Url,
 * source and type carry no annotation, so their JSON keys are their property names.
 */
data class InsightTutorialMiscellaneous(
    @field:SerializedName("display_name")
    var displayName: String? = null,
    @field:SerializedName("event_end_time")
    var eventEndTime: Long? = null,
    @field:SerializedName("event_start_time")
    var eventStartTime: Long? = null,
    @field:SerializedName("guide_complete")
    var guideComplete: Int? = null,
    @field:SerializedName("guide_id")
    var guideId: String? = null,
    @field:SerializedName("guide_open")
    var guideOpen: Int? = null,
    @field:SerializedName("is_new_user")
    var isNewUser: Boolean? = null,
    @field:SerializedName("play_instance_id")
    var playInstanceId: String? = null,
    @field:SerializedName("steps_details")
    var insightAnalyticsStepsDetails: List<Any?>? = null,
    @field:SerializedName("trigger_source")
    var triggerSource: String? = null,
    @field:SerializedName("unique_user_id")
    var uniqueUserId: String? = null,
    var url: String? = null,
    var source: String? = null,
    var type: String? = null,
    @field:SerializedName("tutorial_rendered")
    var tutorialRendered: String? = null
)
