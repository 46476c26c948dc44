/*
 * Requests a sync timestamp for an organization, using a signature, and hands the JSON result to a
 * JsonListener. setJsonInterface must be called first, because the field is lateinit. The call
 * runs on a new thread and answers on the main thread.
 */
package org.zenvenix.player.feature.playerGuideList.repository

import android.content.Context
import app.guide.callback.json.JsonListener
import app.net.api.PlayerRestManager
import org.json.JSONObject
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class PlayerAutoSyncRepository(context: Context) {

    private val apiClient = PlayerRestManager.factory.getInstance(context)
    private lateinit var jsonInterface: JsonListener

    fun setJsonInterface(jsonInterface: JsonListener) {
        this.jsonInterface = jsonInterface
    }

    /**
     * If fetchTimestamp returns null, no request is made and the listener gets no call.
     */
    fun fetchSyncData(orgId:String,signature:String) {
        apiClient.fetchTimestamp(orgId,signature)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<JSONObject>() {
                override fun onSuccess(value: JSONObject?) {
                    // An empty response is reported without data
                    if (value != null) jsonInterface.onJsonResponse(value) else jsonInterface.onComplete()
                }

                override fun onError(error: Throwable?) {
                   // The error message may be null.
                   jsonInterface.onError(error?.message)
                }
            })
    }
}
