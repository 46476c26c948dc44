/*
 * Collects guide-step, tooltip and search analytics in memory and sends them as signed JSON bodies
 * through PlayerInsightAnalyticsForGuidePlayRepository. Callers record activity with addEventData,
 * addTooltipEvent and collectSearchEvent, which fill stepsDetails, tooltipDetails and
 * pendingPayloads. callAnalyticsAPI then wraps the steps or the tooltips in a single payload,
 * while pushSearchInsights sends every queued search payload at once. Every outgoing body passes
 * through getPayload for user and device fields, getInsightsBody for signing, and
 * callInsightAnalyticsForMIGuidePlay for logging and sending. Steps and tooltips are never cleared
 * in this class, so each later callAnalyticsAPI call reports them again along with any new
 * entries.
 */
package org.zenvenix.player.feature.insights

import android.content.Context
import app.analytics.SdkUtils
import app.guide.callback.PushListener
import com.google.gson.Gson
import org.zenvenix.player.feature.PlayerInsightAnalyticsForGuidePlayRepository
import org.zenvenix.player.feature.insights.model.IPSDKSearchInsight
import org.zenvenix.player.feature.insights.tooltipAnalytics.InsightPlayInsightInstance
import org.zenvenix.player.feature.insights.tooltipAnalytics.InsightTooltipDetails
import org.zenvenix.player.feature.insights.tooltipAnalytics.InsightTooltipMiscellaneous
import org.zenvenix.player.feature.insights.tutorialAnalytics.InsightPayload
import org.zenvenix.player.feature.insights.tutorialAnalytics.InsightTutorialMiscellaneous
import org.zenvenix.player.feature.insights.tutorialAnalytics.InsightsPushBody
import org.zenvenix.player.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.ScreenSize
import org.zenvenix.player.util.AppSessionManager
import timber.log.Timber

class LogGuideEvent(private val context: Context) {
    /**
     * Steps in first-seen order; callAnalyticsAPI takes the event start from the first entry and
     * the event end from the last.
     */
    private var stepsDetails: ArrayList<InsightAnalyticsStepsDetail> = ArrayList()
    /**
     * Holds the step most recently built by addEventData, even when that step id was already in
     * stepsDetails.
     */
    private lateinit var currentStepDetail: InsightAnalyticsStepsDetail
    private val sessionManager: AppSessionManager = AppSessionManager(context)
    /**
     * Search payloads waiting for pushSearchInsights; entries leave the queue only after a success
     * response for the batch that contained them.
     */
    private val pendingPayloads: ArrayList<Any?> = ArrayList()
    /**
     * One entry per tooltip id; repeated events for the same id add play instances to the existing
     * entry instead of adding new entries.
     */
    private var tooltipDetails: java.util.ArrayList<InsightTooltipDetails> = ArrayList()
    private val playerInsightRepository = PlayerInsightAnalyticsForGuidePlayRepository(context)

    private fun setupInsightStepsDetailData(
        step_id: String, step_title: String, step_order: String,
        mStepStartTime: Long, mStepEndTime: Long
    ): InsightAnalyticsStepsDetail {
        // Arguments go to the constructor by position, with the order first and then id and title,
        // so their positions must match the constructor's.
        return InsightAnalyticsStepsDetail(
            step_order, step_id, step_title,
            mStepStartTime, mStepEndTime
        )
    }


    private fun getPayload(
        eventType: String,
        entityCode: String,
        miscellaneous: Any?
    ): InsightPayload {
        // Fills the envelope shared by every event type; miscellaneous carries the event-specific
        // object and is stored as given.
        val insightPayload = InsightPayload()
        insightPayload.appCode = sessionManager.getAppCode()
        insightPayload.userId = sessionManager.getUserInfo().getUserId()
        insightPayload.orgId = sessionManager.getUserInfo().getOrganizationId()
        // A fixed suffix is appended to the client code, e.g. a client code of "abc" becomes
        // "abc1.0".
        insightPayload.clientCode = sessionManager.getClientCode() + "1.0"
        // roleId takes the app code, the same value as appCode.
        insightPayload.roleId = sessionManager.getAppCode()
        insightPayload.entityCode = entityCode
        insightPayload.eventTime = SdkUtils.getCurrentTimestamp()
        insightPayload.eventType = eventType
        insightPayload.url = "https://google.com"
        insightPayload.userAgent = "Android"
        insightPayload.screenSize = getScreenSize(context)
        insightPayload.insightAnalyticsMiscellaneous = miscellaneous
        return insightPayload
    }

    /**
     * The signature is computed from the serialized payload list only, so appClientId and
     * eventChainId are not covered by it, and the list must not change after signing.
     */
    private fun getInsightsBody(payloadList: java.util.ArrayList<Any?>): InsightsPushBody {
        val insightsBody = InsightsPushBody()
        insightsBody.appClientId = sessionManager.getAppClientId()
        insightsBody.eventChainId = ""
        insightsBody.payload = payloadList
        // Signature: hash of the hashed payload JSON followed by the session's secret
        insightsBody.signature =
            SdkUtils.md5(
                SdkUtils.md5(
                    Gson().toJson(insightsBody.payload)
                ) + sessionManager.getAppSecret()
            )
        return insightsBody
    }

    private fun callInsightAnalyticsForMIGuidePlay(insightAnalyticsPushClientBody: String, sentPayloads: List<Any?> = emptyList()) {
        SdkUtils.logJson(context, insightAnalyticsPushClientBody)
        // A fresh listener is registered before each push and captures this call's sentPayloads,
        // so a success removes exactly those payloads.
        playerInsightRepository.setResponseInterface(object : PushListener {
            override fun onPushResponse(pushClientApiResponse: PushClientApiResponse) {
                Timber.e("pushClientApiResponse Success " + pushClientApiResponse.getStatus())
                // removeAll compares by equality, so payloads queued after the snapshot stay for
                // the next push; with the default empty list, which callAnalyticsAPI uses, nothing
                // is removed.
                pendingPayloads.removeAll(sentPayloads)
            }

            override fun onError(error: String?) {
                // On failure the queued payloads are kept, so the next pushSearchInsights sends
                // them again.
                Timber.e("pushClientApiResponse Failed ${error}")
            }
        })
        playerInsightRepository.pushAnalyticsJson(insightAnalyticsPushClientBody)
    }

    private fun getScreenSize(context: Context): ScreenSize {
        val screenSize = ScreenSize()
        // Screen dimensions from SdkUtils are truncated to Int.
        screenSize.height = SdkUtils.getScreenHeight(context).toInt()
        screenSize.width = SdkUtils.getScreenWidth(context).toInt()
        return screenSize
    }

    fun addEventData(step_id: String, step_title: String, step_order: String) {
        // Start and end are both read from the clock at this moment, so each step records a single
        // instant.
        currentStepDetail = setupInsightStepsDetailData(
            step_id, step_title, step_order, System.currentTimeMillis(),
            System.currentTimeMillis()
        )
        // A step id that is already recorded keeps its first entry and timestamps, and the new one
        // is dropped.
        val insightAnalyticsStepsDetail =
            stepsDetails.find { item -> item.stepId.equals(step_id) }
        if (insightAnalyticsStepsDetail == null) {
            stepsDetails.add(currentStepDetail)
        }
    }

    fun addTooltipEvent(step_id: String, tooltip_type: String, pageUrl: String) {
        val insightTooltipDetails = InsightTooltipDetails()
        insightTooltipDetails.tooltipId = step_id
        insightTooltipDetails.tooltipType = tooltip_type
        insightTooltipDetails.pageUrl = pageUrl
        // The safe call adds nothing when actionType is null.
        insightTooltipDetails.actionType?.add(CLICK_ACTION)
        insightTooltipDetails.rendered = true
        // A random play instance id is generated on every call but kept only when this tooltip id
        // is new.
        insightTooltipDetails.playInstanceId = SdkUtils.generateRandomId()

        val existingTooltipDetails =
            tooltipDetails.find { item -> item.tooltipId.equals(step_id) }

        // For a repeated tooltip id only a new play instance is appended; the type, page URL and
        // play instance id passed in this call are discarded.
        if (existingTooltipDetails != null) {
            existingTooltipDetails.tooltipPlayInstances
                .add(InsightPlayInsightInstance())
        } else {
            insightTooltipDetails.tooltipPlayInstances
                .add(InsightPlayInsightInstance())
            tooltipDetails.add(insightTooltipDetails)
        }

    }

    fun collectSearchEvent(searchKeyword : String,resultsReturned : String,searchResultClicked : Boolean,entityCode : String){

        // Blank or whitespace-only keywords are ignored, and nothing is queued.
        if(searchKeyword.trim().isEmpty()){
            return
        }

        val iPSDKSearchInsight = IPSDKSearchInsight()
        iPSDKSearchInsight.displayName = sessionManager.getUserInfo().getFirstName()
        iPSDKSearchInsight.uniqueUserId = sessionManager.getUserInfo().getUserEmail()
        iPSDKSearchInsight.url = "https://google.com"
        iPSDKSearchInsight.eventEndTime = System.currentTimeMillis()
        iPSDKSearchInsight.eventStartTime = System.currentTimeMillis()
        iPSDKSearchInsight.searchKeyword = searchKeyword
        iPSDKSearchInsight.resultsReturned = resultsReturned
        iPSDKSearchInsight.searchResultClicked = searchResultClicked

        val payload = getPayload("mi_search", entityCode, iPSDKSearchInsight)

        // Consecutive searches for one keyword collapse into a single entry. Queuing "tax"
        // unclicked and then "tax" clicked leaves one clicked entry, while a clicked entry is kept
        // and the next search is appended. The casts rely on only collectSearchEvent adding to
        // pendingPayloads.
        if (pendingPayloads.isNotEmpty()){
           var lastSearchInsight =
                (pendingPayloads[pendingPayloads.size - 1] as InsightPayload)
                    .insightAnalyticsMiscellaneous as IPSDKSearchInsight
            if (lastSearchInsight.searchKeyword == searchKeyword &&
                lastSearchInsight.searchResultClicked == false){
                pendingPayloads[pendingPayloads.size - 1] = payload
            }else{
                pendingPayloads.add(payload)
            }

        }else{
            pendingPayloads.add(payload)
        }



    }

    fun callAnalyticsAPI(
        isGuidePlayed: Int, tour_id: String,
        application_id: String, eventType: String,
        tutorialRenderType : String ="",
        tutorialType: String =""
    ) {
        var miscellaneous: Any? = null
        var eventStartTime: Long = 0
        var eventEndTime: Long = 0
        // With no steps recorded, both times stay 0; otherwise the first step's start and the last
        // step's end span the tutorial, and a null field keeps the 0 default.
        if (stepsDetails.isNotEmpty()) {
            eventStartTime = stepsDetails.get(0).eventStartTime?.toLong() ?: eventStartTime
            eventEndTime = stepsDetails.get(stepsDetails.size - 1).eventEndTime?.toLong() ?: eventEndTime
        }

        // Any other eventType is treated as a tooltip event.
        if (eventType == "mi_tutorial_guide_play") {
            val insightTutorialMiscellaneous = InsightTutorialMiscellaneous()
            insightTutorialMiscellaneous.guideId = tour_id
            insightTutorialMiscellaneous.triggerSource = "panel"
            insightTutorialMiscellaneous.guideComplete = isGuidePlayed
            insightTutorialMiscellaneous.guideOpen = 1
            insightTutorialMiscellaneous.playInstanceId = SdkUtils.generateRandomId()
            insightTutorialMiscellaneous.displayName = sessionManager.getUserInfo().getFirstName()
            insightTutorialMiscellaneous.uniqueUserId = sessionManager.getUserInfo().getUserEmail()
            insightTutorialMiscellaneous.eventStartTime = eventStartTime
            insightTutorialMiscellaneous.eventEndTime = eventEndTime
            insightTutorialMiscellaneous.url = ""
            insightTutorialMiscellaneous.tutorialRendered = tutorialRenderType
            insightTutorialMiscellaneous.type = tutorialType
            // All steps recorded since this object was created are attached, not just those of the
            // current guide.
            insightTutorialMiscellaneous.insightAnalyticsStepsDetails = stepsDetails
            miscellaneous = insightTutorialMiscellaneous
        } else {

            // Tooltip timing replaces the step-based times, using the first play instance of the
            // first and of the last tooltip.
            if (tooltipDetails.isNotEmpty()) {
                eventStartTime =
                    tooltipDetails[0].tooltipPlayInstances[0].eventStartTime.toLong()
                eventEndTime = tooltipDetails[tooltipDetails.size - 1].tooltipPlayInstances[0].eventEndTime.toLong()
            }

            val tooltipMiscellaneous = InsightTooltipMiscellaneous()
            tooltipMiscellaneous.displayName = sessionManager.getUserInfo().getFirstName()
            tooltipMiscellaneous.uniqueUserId = sessionManager.getUserInfo().getUserEmail()
            tooltipMiscellaneous.eventStartTime = eventStartTime
            tooltipMiscellaneous.eventEndTime = eventEndTime
            tooltipMiscellaneous.url = "https://google.com"
            tooltipMiscellaneous.toolTipDetails = tooltipDetails
            miscellaneous = tooltipMiscellaneous

        }

        // The tour id becomes the entity code, and each call sends exactly one payload.
        var payload = getPayload(eventType, tour_id, miscellaneous)
        var payloadList: java.util.ArrayList<Any?> = java.util.ArrayList()
        payloadList.add(payload)
        var insightsBody = getInsightsBody(payloadList)
        val body = Gson().toJson(insightsBody)
        callInsightAnalyticsForMIGuidePlay(body)

    }


    fun pushSearchInsights(){
        if(pendingPayloads.isNotEmpty()){
                // A snapshot is sent, so searches queued while the push is in flight are not
                // removed by its success callback.
                val sentPayloads = ArrayList(pendingPayloads)
                var insightsBody = getInsightsBody(sentPayloads)
                val body = Gson().toJson(insightsBody)
                callInsightAnalyticsForMIGuidePlay(body, sentPayloads)
        }
    }

    companion object {
        /**
         * Recorded as the action type of every tooltip event.
         */
        const val CLICK_ACTION = "click"
        const val GUIDANCE_SOURCE = "guidance"
        const val PRODUCT_CODE = "digital_duct_tape"
    }


}
