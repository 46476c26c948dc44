/*
 * Sends insight analytics events to one fixed push endpoint through the shared PlayerRestManager
 * and reports each outcome to a single PushListener. Both push methods post to the same endpoint.
 * One sends a typed body and the other a raw JSON string. Each runs the request on a new thread
 * and delivers the callback on the Android main thread. setResponseInterface must be called before
 * any response arrives, because the listener is lateinit and reading it unset throws.
 */
package org.zenvenix.player.feature

import android.content.Context
import app.guide.callback.PushListener
import app.net.api.PlayerRestManager
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerInsightAnalyticsForGuidePlayRepository(context: Context) {

    private val apiService: PlayerRestManager = PlayerRestManager.factory.getInstance(context)

    /**
     * One listener serves both push methods; pending requests read this field when they complete,
     * so a later setResponseInterface call redirects their results too.
     */
    private lateinit var playerInsightGuidePlayResponseInterface: PushListener

    fun setResponseInterface(mPlayerInsightGuidePlayResponseInterface: PushListener) {
        playerInsightGuidePlayResponseInterface = mPlayerInsightGuidePlayResponseInterface
    }

    fun pushAnalytics(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        apiService.postPushEvent("https://v3-analytics.player-sdk.example/event/v1/push/", insightAnalyticsPushClientBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(value: PushClientApiResponse?) {
                    // Only a status of exactly "success" counts as success; any other status, or a
                    // null response, goes to onError, where a null status becomes the text "null".
                    if (value?.status == "success") {
                        playerInsightGuidePlayResponseInterface.onPushResponse(value)
                    } else {
                        playerInsightGuidePlayResponseInterface.onError(value?.status.toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // The full stack trace is passed rather than just the message, so the listener
                    // gets a non-null string whenever the throwable is non-null.
                    playerInsightGuidePlayResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }

    /**
     * Same flow and endpoint as pushAnalytics, but the body goes out as a prebuilt string through
     * postPushClient.
     */
    fun pushAnalyticsJson(insightAnalyticsPushClientBody: String) {
        apiService.postPushClient("https://v3-analytics.player-sdk.example/event/v1/push/", insightAnalyticsPushClientBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(value: PushClientApiResponse?) {
                    if (value?.status == "success") {
                        playerInsightGuidePlayResponseInterface.onPushResponse(value)
                    } else {
                        playerInsightGuidePlayResponseInterface.onError(value?.status.toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    playerInsightGuidePlayResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }

}
