/*
 * Loads organization details and the tour list through the player REST client, and passes results
 * or error messages to two callbacks that are set separately. Each fetch runs on a new thread and
 * reports on the main thread. The matching setter must be called first, because both callback
 * fields are lateinit.
 */
package org.zenvenix.player.feature.playerGuideList.repository

import android.content.Context
import app.net.api.PlayerRestManager
import app.tour.callback.OrgJsonCallback
import app.tour.callback.TourListCallback
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.TourListResponse
import org.zenvenix.player.restapi.model.TourRequest
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class IPSDKPlayerGuideRepository(context: Context) {


    private val apiClient = PlayerRestManager.factory.getInstance(context)
    private lateinit var orgJsonInterface: OrgJsonCallback
    private lateinit var mGuideListInterface: TourListCallback

    fun setGuideResponseInterface(guideResponseInterface: OrgJsonCallback) {
        orgJsonInterface = guideResponseInterface
    }

    fun setGuideListInterface(guideListInterface: TourListCallback) {
        mGuideListInterface = guideListInterface
    }

    fun fetchOrgDetails(orgId:String,appType:String){
        apiClient.getOrgJson(orgId,appType)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object: SingleSubscriber<OrgJsonResponse>(){
                override fun onSuccess(value: OrgJsonResponse?) {
                    // A null body, or one with error set, reports the first entry of its message
                    // list. A null body or a null list becomes the text "null".
                    if (value != null && !value.error) orgJsonInterface.onResponse(value)
                    else orgJsonInterface.onError("${value?.message?.get(0)}")
                }

                override fun onError(error: Throwable?) {
                    // Transport failures pass on the throwable's message, which may be null.
                    orgJsonInterface.onError(error?.message)
                }

            })
    }

    fun fetchTours(tourRequest: TourRequest) {
        apiClient.getTourList(tourRequest)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourListResponse>() {
                override fun onSuccess(value: TourListResponse?) {
                    // When the body is null, neither callback method runs.
                    if (value != null) {
                        val tourList = value.data?.tours
                        // Tours are delivered only when error is false and data.tours is present.
                        // Otherwise the first message is passed as it is, possibly null, whereas
                        // fetchOrgDetails turns it into text.
                        if (!value.error && tourList != null) mGuideListInterface.onToursLoaded(tourList)
                        else
                            mGuideListInterface.onError(value.message?.get(0))
                    }
                }

                override fun onError(error: Throwable?) {
                   mGuideListInterface.onError(error?.message)
                }

            })
    }
}
