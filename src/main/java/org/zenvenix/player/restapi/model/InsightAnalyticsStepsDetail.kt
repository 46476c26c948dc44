/*
 * Describes the timing and outcome of one step for analytics, with Gson annotations mapping each
 * property to a snake_case JSON key.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class InsightAnalyticsStepsDetail {

    @SerializedName("error_type")
    var errorType: String? = null

    @SerializedName("event_end_time")
    var eventEndTime: Long? = null

    @SerializedName("event_start_time")
    var eventStartTime: Long? = null

    @SerializedName("page_url")
    var pageUrl: String? = null

    @SerializedName("step_id")
    var stepId: String? = null

    @SerializedName("step_index")
    var stepIndex: String? = null

    @SerializedName("step_title")
    var stepTitle: String? = null

    /**
     * Kept as a string flag that starts at "0", and neither constructor sets any other value.
     */
    @SerializedName("audio_muted")
    var audioMuted: String = "0"

    constructor()
    /**
     * Fills only the step and timing fields, leaving errorType and pageUrl null.
     */
    constructor(
        stepIndex: String?,
        stepId: String?,
        stepTitle: String?,
        eventStartTime: Long,
        eventEndTime: Long
    ) {
        this.eventEndTime = eventEndTime
        this.eventStartTime = eventStartTime
        this.stepId = stepId
        this.stepIndex = stepIndex
        this.stepTitle = stepTitle
        this.audioMuted = "0"
    }
}
