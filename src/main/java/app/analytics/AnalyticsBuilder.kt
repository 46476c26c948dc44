/*
 * Assembles signed analytics request bodies for four event kinds: generic events, guide events,
 * search events and guide-step events. Each public create method follows the same path: it builds
 * one InsightAnalyticsPayload with buildPayload, attaches a screen size and an event-specific
 * miscellaneous block, wraps that single payload in a list on an InsightAnalyticsPushClientBody,
 * and then signs the body. The signature hashes only the payload list, so the payload must be
 * assigned before signing, and fields set afterwards, such as eventChainId, are not covered. User,
 * app client id and signature key come from an AppSessionManager, except in createStepsBody, which
 * receives them as arguments. The companion object hands out one shared builder.
 */
package app.analytics

import android.content.Context
import com.google.gson.Gson
import org.zenvenix.player.restapi.model.InsightAnalyticsMiscellaneous
import org.zenvenix.player.restapi.model.InsightAnalyticsPayload
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.player.restapi.model.ScreenSize
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager

/**
 * Holds no state of its own, and every builder method works only from its arguments, so one
 * instance can serve all callers.
 */
class AnalyticsBuilder{
    companion object InstanceHolder {
        /**
         * Shared builder, which stays null until getOrCreateInstance is first called.
         */
        var instance: AnalyticsBuilder? = null

        // Lazily creates the shared instance with double-checked locking
        fun getOrCreateInstance(): AnalyticsBuilder? {
            if(instance == null){
                    synchronized(AnalyticsBuilder::class.java){
                    // Checked again under the lock because another thread may have created the
                    // instance between the first check and taking the lock.
                    if(instance == null) {
                        instance = AnalyticsBuilder()
                    }
                }
            }
            return instance
        }
    }

    /**
     * Fills the fields common to every event. userId, orgId, appCode and entityCode are set only
     * when user is non-null, and otherwise they keep the defaults InsightAnalyticsPayload starts
     * with. clientCode, roleId, time, type, URL and user agent are set in every case, and roleId
     * receives the same appCode value.
     */
    private fun buildPayload(appCode:String?, entityCode: String?, user: User?, eventType : String?, clientCode: String): InsightAnalyticsPayload {
        var payload =  InsightAnalyticsPayload();
        user?. let{
            payload.userId = it.getUserId()
            payload.orgId = it.getOrganizationId()
            payload.appCode = appCode
            // For the mi_search and mi_logout event types, the user's key replaces the entity code
            // passed in. Any other type, including null, keeps entityCode.
            payload.entityCode = if (eventType == "mi_search" || eventType == "mi_logout") it.getUserKey() else entityCode
        }
        payload.clientCode = clientCode
        payload.roleId = appCode
        // The timestamp is the GMT string from SdkUtils and is taken when the payload is built,
        // not when it is sent.
        payload.eventTime = SdkUtils.getCurrentTimestamp()
        payload.eventType = eventType
        payload.url = "https://google.com"
        payload.userAgent = "Android"
        return payload;
    }

    /**
     * With a null context, width and height stay unset. Otherwise the Long pixel counts from
     * SdkUtils are narrowed to Int, and because SdkUtils casts the context to Activity, a non-null
     * context must be one.
     */
    private fun buildScreenSize(sdkUtils: SdkUtils, context: Context?): ScreenSize {
        var screenSize = ScreenSize()
        context?.let {
            screenSize.height = (SdkUtils.getScreenHeight(it)).toInt()
            screenSize.width = (SdkUtils.getScreenWidth(it)).toInt()
        }
        return screenSize;

    }

    /**
     * Generic events carry only the source tag in their miscellaneous block.
     */
    private fun buildMiscellaneous() : InsightAnalyticsMiscellaneous{
        var miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.source = "mobile_android"
        return miscellaneous
    };

    /**
     * Each call gets a fresh random playInstanceId, so two bodies built for the same guide do not
     * share one. Display name and unique user id come from the user's first name and email, and
     * they stay unset when user is null. The context is not read.
     */
    private fun buildGuideMiscellaneous(context: Context?, guideId: String?, type: String?, user: User?, eventStartTime: Long?, eventEndTime: Long?) : InsightAnalyticsMiscellaneous{
        var miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.guideId = guideId
        miscellaneous.type = type
        miscellaneous.playInstanceId = SdkUtils.generateRandomId()
        user?.let{
            miscellaneous.displayName = it.getFirstName()
            miscellaneous.uniqueUserId = it.getUserEmail()
        }
        miscellaneous.eventStartTime = eventStartTime
        miscellaneous.eventEndTime = eventEndTime
        miscellaneous.url = "https://google.com"
        return miscellaneous
    }

    private fun buildSearchMiscellaneous(context: Context?, user: User?, eventStartTime: Long, eventEndTime: Long, searchKeyword: String?, resultsReturned: Int, searchResultClicked: Boolean) : InsightAnalyticsMiscellaneous {
        var miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.searchKeyword = searchKeyword
        miscellaneous.resultsReturned = resultsReturned
        miscellaneous.searchResultClicked = searchResultClicked
        // When user is null, these ?. calls assign null, whereas the guide builders leave the
        // fields untouched.
        miscellaneous.displayName = user?.getFirstName()
        miscellaneous.uniqueUserId = user?.getUserEmail()
        miscellaneous.eventStartTime = eventStartTime
        miscellaneous.eventEndTime = eventEndTime
        miscellaneous.url = "https://google.com"
        return miscellaneous
    }

    /**
     * Marks the guide as open with guideOpen fixed at 1, and records completion and trigger source
     * as given. Like the guide builder, it draws a new playInstanceId on each call.
     */
    private fun buildGuideStepsMiscellaneous(context: Context?, user: User?, steps: ArrayList<InsightAnalyticsStepsDetail>?, guideId: String?, eventStartTime: Long?, eventEndTime: Long?, guideComplete: Int?, triggerSource: String?) : InsightAnalyticsMiscellaneous {
        var miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.guideId = guideId
        miscellaneous.triggerSource = triggerSource
        miscellaneous.guideComplete = guideComplete
        miscellaneous.guideOpen = 1
        miscellaneous.playInstanceId = SdkUtils.generateRandomId()
        user?.let{
            miscellaneous.displayName = it.getFirstName()
            miscellaneous.uniqueUserId = it.getUserEmail()
        }
        miscellaneous.eventStartTime = eventStartTime
        miscellaneous.eventEndTime = eventEndTime
        miscellaneous.url = "https://google.com"
        // Steps are copied into a new list, so adding or removing items in the caller's list
        // afterwards does not change this block. A null steps list becomes an empty list rather
        // than null.
        var stepsDetails = ArrayList<InsightAnalyticsStepsDetail>()
        steps?.let {  stepsDetails.addAll(it)}
        miscellaneous.stepsDetails = stepsDetails
        return miscellaneous
    }

    // Signature: MD5 of (MD5 of the payload JSON + the session's signature key)
    private fun computeSignature(appSessionManager: AppSessionManager?, pushClientBody: InsightAnalyticsPushClientBody?): String {
        var payload = pushClientBody?.payload
        val jsonPayload = Gson().toJson(payload)
        var signature = jsonPayload?.let {
            SdkUtils.md5(
                    SdkUtils.md5(it) + appSessionManager?.getSignatureKey()
            )
        }?: ""
        return signature
    }

    /**
     * Hashes the same way as computeSignature, but the key is passed in rather than read from a
     * session. A null key is appended as the text null.
     */
    private fun computeSignatureFromKey(signatureKey : String?, pushClientBody: InsightAnalyticsPushClientBody?): String {
        var payload = pushClientBody?.payload
        val jsonPayload = Gson().toJson(payload)
        var signature = jsonPayload?.let {
            SdkUtils.md5(
                    SdkUtils.md5(it) + signatureKey
            )
        }?: ""
        return signature
    }

    /**
     * Builds a generic event body with an empty entity code and a source-only miscellaneous block.
     */
    fun createBody(appSessionManager: AppSessionManager?, context: Context?, eventType : String?): InsightAnalyticsPushClientBody? {
        var user = appSessionManager?.getUser()
        var pushClientBody = InsightAnalyticsPushClientBody()
        pushClientBody.appClientId = appSessionManager?.getAppClientId()

        var payload = ArrayList<InsightAnalyticsPayload>()

        // The client code gets 1.0 appended, so a code of abc becomes abc1.0. A null manager gives
        // null1.0, because the string template prints null.
        var currPayload = buildPayload(appSessionManager?.getAppCode(), "" , user, eventType, "${appSessionManager?.getClientCode()}1.0")
        currPayload.screenSize = buildScreenSize(SdkUtils, context)
        currPayload.miscellaneous = buildMiscellaneous()
        payload.add(currPayload)

        pushClientBody.payload = payload
        // Signing is skipped when the manager is null, which leaves signature null. It runs after
        // payload is assigned because the hash reads pushClientBody.payload.
        pushClientBody.signature = appSessionManager?.let { computeSignature(it, pushClientBody) }
        // Set after signing, so it is not part of the signed content.
        pushClientBody.eventChainId = ""

        return pushClientBody
    }

    /**
     * Unlike createBody, this takes appCode from the caller and uses guideId as the entity code.
     */
    fun createGuideBody(appSessionManager: AppSessionManager?, context: Context?, type: String?, guideId: String?, appCode: String?, eventStartTime: Long, eventEndTime: Long, eventType: String?): InsightAnalyticsPushClientBody? {
        var user = appSessionManager?.getUser()
        var pushClientBody = InsightAnalyticsPushClientBody()
        appSessionManager?.let {
            pushClientBody.appClientId = it.getAppClientId()
        }


        var payload = ArrayList<InsightAnalyticsPayload>()

        var currPayload = buildPayload(appCode, guideId, user, eventType, "${appSessionManager?.getClientCode()}1.0")
        currPayload.screenSize = buildScreenSize(SdkUtils, context)
        currPayload.miscellaneous = buildGuideMiscellaneous(context, guideId, type, user, eventStartTime, eventEndTime)
        payload.add(currPayload)

        pushClientBody.payload = payload
        // Signs even when the manager is null, and the key then contributes the text null to the
        // hashed string.
        pushClientBody.signature = computeSignature(appSessionManager, pushClientBody)
        pushClientBody.eventChainId = ""

        return pushClientBody;
    }

    /**
     * Search bodies take the entity code from the caller. buildPayload still swaps in the user's
     * key for mi_search and mi_logout events.
     */
    fun createSearchBody(appSessionManager: AppSessionManager?, context: Context?, searchKeyword:String?, resultsReturned:Int, searchResultClicked: Boolean, entityCode: String?, appCode: String?, eventStartTime: Long, eventEndTime: Long, eventType: String?): InsightAnalyticsPushClientBody? {
        var user = appSessionManager?.getUser()
        var pushClientBody = InsightAnalyticsPushClientBody()
        pushClientBody.appClientId = appSessionManager?.getAppClientId()

        var payload = ArrayList<InsightAnalyticsPayload>()

        var currPayload = buildPayload(appCode, entityCode, user, eventType, "${appSessionManager?.getClientCode()}1.0")
        currPayload.screenSize = buildScreenSize(SdkUtils, context)
        currPayload.miscellaneous = buildSearchMiscellaneous(context, user, eventStartTime, eventEndTime, searchKeyword, resultsReturned, searchResultClicked)
        payload.add(currPayload)

        pushClientBody.payload = payload
        pushClientBody.signature = computeSignature(appSessionManager, pushClientBody)
        pushClientBody.eventChainId = ""

        return pushClientBody
    }

    /**
     * Needs no session for the user or key: user, app client id and signature key arrive as
     * arguments.
     */
    fun createStepsBody(user: User?, appClientId: String?, signatureKey: String?, context: Context?, steps: ArrayList<InsightAnalyticsStepsDetail>?, guideId : String?, appCode: String?, eventStartTime: Long, eventEndTime: Long, guideComplete: Int, eventType: String?, triggerSource: String?): InsightAnalyticsPushClientBody? {
        // A manager is built from the context only to read the client code for the payload.
        var appSessionManager = AppSessionManager(context)
        var pushClientBody = InsightAnalyticsPushClientBody()
        pushClientBody.appClientId = appClientId


        var payload = ArrayList<InsightAnalyticsPayload>()

        var currPayload = buildPayload(appCode, guideId, user, eventType, "${appSessionManager?.getClientCode()}1.0")
        currPayload.screenSize = buildScreenSize(SdkUtils, context)
        currPayload.miscellaneous = buildGuideStepsMiscellaneous(context, user, steps, guideId, eventStartTime, eventEndTime, guideComplete, triggerSource)
        payload.add(currPayload)

        pushClientBody.payload = payload
        // Signed with the key passed in, not the session's key.
        pushClientBody.signature = computeSignatureFromKey(signatureKey, pushClientBody)
        pushClientBody.eventChainId = ""

        return pushClientBody
    }

}
