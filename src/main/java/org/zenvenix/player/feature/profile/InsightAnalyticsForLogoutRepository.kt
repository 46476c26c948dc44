/*
 * Posts an analytics push event body to a fixed analytics endpoint through the shared
 * PlayerRestManager on a new thread. The result goes to a PushClientCallback on the Android main
 * thread. setAnalyticsInterface must run before pushEvent, since both callbacks read the lateinit
 * callback field.
 */
package org.zenvenix.player.feature.profile

import android.content.Context
import app.net.api.PlayerRestManager
import app.player.push.PushClientCallback
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class InsightAnalyticsForLogoutRepository(context: Context) {

    private val apiClient = PlayerRestManager.getInstance(context)
    private lateinit var insightAnalyticsForLogoutResponseInterface: PushClientCallback

    fun setAnalyticsInterface(mInsightAnalyticsForLogoutResponseInterface: PushClientCallback) {
        insightAnalyticsForLogoutResponseInterface = mInsightAnalyticsForLogoutResponseInterface
    }

    fun pushEvent(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        // If postPushEvent returns null, the safe calls skip the request and neither callback
        // method runs.
        apiClient.postPushEvent("https://v3-analytics.service.example/event/v1/push/", insightAnalyticsPushClientBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(response: PushClientApiResponse?) {
                    // Only a status exactly equal to "success" counts as success. Any other
                    // status, or a null response, goes to onPushError, and a null status becomes
                    // the text "null" through toString.
                    if (response?.status == "success") {
                        insightAnalyticsForLogoutResponseInterface.onPushResponse(response)
                    } else
                        insightAnalyticsForLogoutResponseInterface.onPushError(response?.status.toString())
                }

                override fun onError(error: Throwable?) {
                    // Failures send the full stack trace text rather than just the message, or
                    // null when the throwable is null.
                    insightAnalyticsForLogoutResponseInterface.onPushError(error?.stackTraceToString())
                }

            })
    }
}
