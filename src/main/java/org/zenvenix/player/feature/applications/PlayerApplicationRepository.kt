/*
 * Fetches the application list and single applications through the shared PlayerRestManager and
 * reports results to two separate listeners, one for each kind of request. Each fetch runs on a
 * new thread and delivers its result on the Android main thread. The matching setter must be
 * called first, because both listeners are lateinit and reading one unset throws. A response
 * counts as success only when its error flag is explicitly false.
 */
package org.zenvenix.player.feature.applications

import android.content.Context
import app.guide.callback.AppDataListener
import app.guide.callback.list.AppDataListListener
import app.net.api.PlayerRestManager
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationData
import org.zenvenix.player.restapi.model.ApplicationRequestData
import org.zenvenix.player.restapi.model.ApplicationResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerApplicationRepository(context: Context) {

    private val apiService: PlayerRestManager = PlayerRestManager.factory.getInstance(context)
    /**
     * Receives list results, the 1007 completion signal and list errors; the single-app listener
     * below receives only fetchApplication results.
     */
    private lateinit var playerApplicationResponseInterface : AppDataListListener
    private lateinit var mPlayerSingleAppResponseInterface : AppDataListener

    fun setApplicationResponseInterface(playerApplicationResponseInterface: AppDataListListener) {
        this.playerApplicationResponseInterface = playerApplicationResponseInterface
    }

    fun setSingleAppResponseInterface(playerSingleAppResponseInterface: AppDataListener) {
        mPlayerSingleAppResponseInterface = playerSingleAppResponseInterface
    }

    fun fetchApplications(applicationRequestData: ApplicationRequestData) {
        apiService.getApplications(applicationRequestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<AllApplicationApiResponse?>() {
                override fun onSuccess(value: AllApplicationApiResponse?) {
                    // A missing error flag is treated as an error, so the list is delivered only
                    // when error is explicitly false; with no data or list it is empty.
                    if (!(value?.error?:true)){
                        playerApplicationResponseInterface.onAppDataList(value?.data?.applications ?: mutableListOf<ApplicationData>())
                    }else if(value?.code?:0 == 1007){
                        playerApplicationResponseInterface.onComplete()
                    }else{
                        // Only the first message is passed; when message is null the listener
                        // receives the text "null".
                        playerApplicationResponseInterface.onError(value?.message?.get(0).toString())
                    }

                }

                override fun onError(error: Throwable?) {
                    // Request failures pass only the throwable's message, which may itself be
                    // null.
                    playerApplicationResponseInterface.onError(error?.message)
                }
            })
    }

    fun fetchApplication(applicationId: String) {
        apiService.getApplication(applicationId)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object: SingleSubscriber<ApplicationResponse?>(){
                override fun onSuccess(data: ApplicationResponse?) {
                    if (!(data?.error?:true)){
                        // A success response without data calls no listener method, so the caller
                        // gets no callback at all.
                        data?.data?.let { mPlayerSingleAppResponseInterface.onAppData(it.application) }
                    }else{
                        // Unlike the list path, the first message is passed without toString, so a
                        // null message list gives the listener null.
                        mPlayerSingleAppResponseInterface.onError(data?.message?.get(0))
                    }
                }

                override fun onError(error: Throwable?) {
                    mPlayerSingleAppResponseInterface.onError(error?.message)
                }

            })
    }

}
