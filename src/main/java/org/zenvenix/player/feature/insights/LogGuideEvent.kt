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
    private var stepsDetails: ArrayList<InsightAnalyticsStepsDetail> = ArrayList()
    private lateinit var currentStepDetail: InsightAnalyticsStepsDetail
    private val sessionManager: AppSessionManager = AppSessionManager(context)
    private val pendingPayloads: ArrayList<Any?> = ArrayList()
    private var tooltipDetails: java.util.ArrayList<InsightTooltipDetails> = ArrayList()
    private val playerInsightRepository = PlayerInsightAnalyticsForGuidePlayRepository(context)

    private fun setupInsightStepsDetailData(
        step_id: String, step_title: String, step_order: String,
        mStepStartTime: Long, mStepEndTime: Long
    ): InsightAnalyticsStepsDetail {
        val insightAnalyticsStepsDetail = InsightAnalyticsStepsDetail(
            step_order, step_id, step_title,
            mStepStartTime, mStepEndTime
        )
        return insightAnalyticsStepsDetail
    }


    private fun getPayload(
        eventType: String,
        entityCode: String,
        miscellaneous: Any?
    ): InsightPayload {
        val insightPayload = InsightPayload()
        insightPayload.setAppCode(sessionManager.getAppCode())
        insightPayload.setUserId(sessionManager.getUserInfo().getUserId())
        insightPayload.setOrgId(sessionManager.getUserInfo().getOrganizationId())
        insightPayload.setClientCode(sessionManager.getClientCode() + "1.0")
        insightPayload.setRoleId(sessionManager.getAppCode())
        insightPayload.setEntityCode(entityCode)
        insightPayload.setEventTime(SdkUtils.getCurrentTimestamp())
        insightPayload.setEventType(eventType)
        insightPayload.setUrl("https://google.com")
        insightPayload.setUserAgent("Android")
        insightPayload.setScreenSize(getScreenSize(context))
        insightPayload.setInsightAnalyticsMiscellaneous(miscellaneous)
        return insightPayload
    }

    private fun getInsightsBody(payloadList: java.util.ArrayList<Any?>): InsightsPushBody {
        val insightsBody = InsightsPushBody()
        insightsBody.setAppClientId(sessionManager.getAppClientId())
        insightsBody.setEventChainId("")
        insightsBody.setPayload(payloadList)
        // Signature: hash of the hashed payload JSON followed by the session's secret
        insightsBody.setSignature(
            SdkUtils.md5(
                SdkUtils.md5(
                    Gson().toJson(insightsBody.getPayload())
                ) + sessionManager.getAppSecret()
            )
        )
        return insightsBody
    }

    private fun callInsightAnalyticsForMIGuidePlay(insightAnalyticsPushClientBody: String) {
        SdkUtils.logJson(context, insightAnalyticsPushClientBody)
        playerInsightRepository.setResponseInterface(object : PushListener {
            override fun onPushResponse(pushClientApiResponse: PushClientApiResponse) {
                Timber.e("pushClientApiResponse Success " + pushClientApiResponse.getStatus())
                pendingPayloads.clear()
            }

            override fun onError(s: String?) {
                Timber.e("pushClientApiResponse Failed ${s}")
            }
        })
        playerInsightRepository.pushAnalyticsJson(insightAnalyticsPushClientBody)
    }

    private fun getScreenSize(context: Context): ScreenSize {
        val screenSize = ScreenSize()
        screenSize.setHeight(SdkUtils.getScreenHeight(context).toInt())
        screenSize.setWidth(SdkUtils.getScreenWidth(context).toInt())
        return screenSize
    }

    fun addEventData(step_id: String, step_title: String, step_order: String) {
        stepsDetails.clear()
        currentStepDetail = setupInsightStepsDetailData(
            step_id, step_title, step_order, System.currentTimeMillis(),
            System.currentTimeMillis()
        )
        val insightAnalyticsStepsDetail =
            stepsDetails.find { item -> item.getStepId().equals(step_id) }
        if (insightAnalyticsStepsDetail == null) {
            stepsDetails.add(currentStepDetail)
        }
    }

    fun addTooltipEvent(step_id: String, tooltip_type: String, pageUrl: String) {
        val insightTooltipDetails = InsightTooltipDetails()
        insightTooltipDetails.setTooltipId(step_id)
        insightTooltipDetails.setTooltipType(tooltip_type)
        insightTooltipDetails.setPageUrl(pageUrl)
        insightTooltipDetails.getActionType()?.add(CLICK_ACTION)
        insightTooltipDetails.setRendered(true)
        insightTooltipDetails.setPlayInstanceId(SdkUtils.generateRandomId())

        val insightAnalyticsStepsDetail =
            tooltipDetails.find { item -> item.getTooltipId().equals(step_id) }

        if (insightAnalyticsStepsDetail != null) {
            insightAnalyticsStepsDetail.getTooltipPlayInstances()
                .add(InsightPlayInsightInstance())
            tooltipDetails.add(insightAnalyticsStepsDetail)
        } else {
            insightTooltipDetails.getTooltipPlayInstances()
                .add(InsightPlayInsightInstance())
            tooltipDetails.add(insightTooltipDetails)
        }

    }

    fun collectSearchEvent(searchKeyword : String,resultsReturned : String,searchResultClicked : Boolean,entityCode : String){

        if(searchKeyword.trim().isEmpty()){
            return
        }

        val iPSDKSearchInsight = IPSDKSearchInsight()
        iPSDKSearchInsight.setDisplayName(sessionManager.getUserInfo().getFirstName())
        iPSDKSearchInsight.setUniqueUserId(sessionManager.getUserInfo().getUserEmail())
        iPSDKSearchInsight.setUrl("https://google.com")
        iPSDKSearchInsight.setEventEndTime(System.currentTimeMillis())
        iPSDKSearchInsight.setEventStartTime(System.currentTimeMillis())
        iPSDKSearchInsight.setSearchKeyword(searchKeyword)
        iPSDKSearchInsight.setResultsReturned(resultsReturned)
        iPSDKSearchInsight.setSearchResultClicked(searchResultClicked)

        val payload = getPayload("mi_search", entityCode, iPSDKSearchInsight)

        if (pendingPayloads.isNotEmpty()){
           var iPSDKSearchInsight =
                (pendingPayloads[pendingPayloads.size - 1] as InsightPayload)
                    .getInsightAnalyticsMiscellaneous() as IPSDKSearchInsight
            if (iPSDKSearchInsight.getSearchKeyword() == searchKeyword &&
                iPSDKSearchInsight.getSearchResultClicked() == false){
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
        if (stepsDetails.isNotEmpty()) {
            eventStartTime = stepsDetails.get(0).getEventStartTime()?.toLong() ?: eventStartTime
            eventEndTime = stepsDetails.get(stepsDetails.size - 1).getEventEndTime()?.toLong() ?: eventEndTime
        }

        if (eventType == "mi_tutorial_guide_play") {
            val insightTutorialMiscellaneous = InsightTutorialMiscellaneous()
            insightTutorialMiscellaneous.setGuideId(tour_id)
            insightTutorialMiscellaneous.setTriggerSource("panel")
            insightTutorialMiscellaneous.setGuideComplete(isGuidePlayed)
            insightTutorialMiscellaneous.setGuideOpen(1)
            insightTutorialMiscellaneous.setPlayInstanceId(SdkUtils.generateRandomId())
            insightTutorialMiscellaneous.setDisplayName(sessionManager.getUserInfo().getFirstName())
            insightTutorialMiscellaneous.setUniqueUserId(sessionManager.getUserInfo().getUserEmail())
            insightTutorialMiscellaneous.setEventStartTime(eventStartTime)
            insightTutorialMiscellaneous.setEventEndTime(eventEndTime)
            insightTutorialMiscellaneous.setUrl("")
            insightTutorialMiscellaneous.setTutorialRendered(tutorialRenderType)
            insightTutorialMiscellaneous.setType(tutorialType)
            insightTutorialMiscellaneous.setInsightAnalyticsStepsDetails(stepsDetails)
            miscellaneous = insightTutorialMiscellaneous
        } else {

            if (tooltipDetails.isNotEmpty()) {
                eventStartTime =
                    tooltipDetails[0].getTooltipPlayInstances()[0].getEventStartTime().toLong()
                eventEndTime = tooltipDetails[tooltipDetails.size - 1].getTooltipPlayInstances()[0].getEventEndTime().toLong()
            }

            val tutorialMiscellaneous = InsightTooltipMiscellaneous()
            tutorialMiscellaneous.setDisplayName(sessionManager.getUserInfo().getFirstName())
            tutorialMiscellaneous.setUniqueUserId(sessionManager.getUserInfo().getUserEmail())
            tutorialMiscellaneous.setEventStartTime(eventStartTime)
            tutorialMiscellaneous.setEventEndTime(eventEndTime)
            tutorialMiscellaneous.setUrl("https://google.com")
            tutorialMiscellaneous.setToolTipDetails(tooltipDetails)
            miscellaneous = tutorialMiscellaneous

        }

        var payload = getPayload(eventType, tour_id, miscellaneous)
        var payloadList: java.util.ArrayList<Any?> = java.util.ArrayList()
        payloadList.add(payload)
        var insightsBody = getInsightsBody(payloadList)
        val body = Gson().toJson(insightsBody)
        callInsightAnalyticsForMIGuidePlay(body)

    }


    fun pushSearchInsights(){
        if(pendingPayloads.isNotEmpty()){
                var insightsBody = getInsightsBody(pendingPayloads)
                val body = Gson().toJson(insightsBody)
                callInsightAnalyticsForMIGuidePlay(body)
        }
    }

    companion object {
        const val CLICK_ACTION = "click"
        const val GUIDANCE_SOURCE = "guidance"
        const val PRODUCT_CODE = "digital_duct_tape"
    }


}
