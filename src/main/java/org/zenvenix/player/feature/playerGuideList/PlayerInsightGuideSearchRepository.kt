/*
 * Posts an insight analytics event and reports the outcome to a PushResponseCallback.
 * setResponseInterface must be called before a request finishes, because the callback field is
 * lateinit. The request runs on a new thread, and its result is delivered on the Android main
 * thread.
 */
package org.zenvenix.player.feature.playerGuideList

import android.content.Context
import app.net.api.PlayerRestManager
import app.tour.callback.PushResponseCallback
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.util.CommonUtil
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

internal class PlayerInsightGuideSearchRepository(context: Context) {

    private val analyticsClient = PlayerRestManager.factory.getInstance(context)
    private lateinit var insightAnalyticsForGuideSearchResponseInterface: PushResponseCallback

    fun setResponseInterface(mInsightAnalyticsForGuideSearchResponseInterface: PushResponseCallback) {
        insightAnalyticsForGuideSearchResponseInterface = mInsightAnalyticsForGuideSearchResponseInterface
    }

    /**
     * If postPushEvent returns null, the safe calls skip the whole chain, so nothing is sent and
     * no callback fires.
     */
    fun pushInsightEvent(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        analyticsClient.postPushEvent("https://v3-analytics.service.example/event/v1/push/", insightAnalyticsPushClientBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse>() {
                override fun onSuccess(value: PushClientApiResponse?) {
                    // Only a status of exactly "success" reaches onResponse. A null body gives
                    // onError("null"), and any other status is passed on as its own text.
                    if (value != null && value.status == "success") insightAnalyticsForGuideSearchResponseInterface.onResponse(value) else insightAnalyticsForGuideSearchResponseInterface.onError("${value?.status}")
                    Timber.e("Push Event Response -- ${value?.status}")
                }

                // A thrown error goes only to the log, and only when CommonUtil.isLogEnabled is
                // set. The callback is not told about it.
                override fun onError(error: Throwable?) {
                    if (CommonUtil.isLogEnabled) Timber.e("Push Event Error -- ${error?.message}")
                }

            })
    }

}
