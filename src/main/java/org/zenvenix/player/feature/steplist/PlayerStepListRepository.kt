/*
 * Fetches a tour by id from the shared PlayerRestManager on a new thread and hands the result to a
 * TourCallback on the Android main thread. Each response is sorted into one of three outcomes: the
 * tour on success, onFinish for code 1007, or an error message otherwise.
 */
package org.zenvenix.player.feature.steplist

import android.content.Context
import app.net.api.PlayerRestManager
import app.player.tour.callback.TourCallback
import org.zenvenix.player.restapi.model.TourApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class PlayerStepListRepository(context: Context) {

    private val apiClient = PlayerRestManager.getInstance(context)

    /**
     * Set through setPlayerStepListInterface before loadSteps, or the first callback throws on this
     * unset lateinit.
     */
    private lateinit var playerStepListResponseInterface: TourCallback

    fun setPlayerStepListInterface(playerStepListResponseInterface: TourCallback) {
        this.playerStepListResponseInterface = playerStepListResponseInterface
    }

    /**
     * Retrieves tour information by tour ID.
     *
     * @param tourId The unique identifier of the tour.
     */
    fun loadSteps(tourId: String) {

        // A null Single from getTour skips the request, so no callback fires at all.
        apiClient.getTour(tourId)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourApiResponse>() {
                override fun onSuccess(response: TourApiResponse?) {
                    // Checks run in order. A non-null response with error false yields its tour.
                    // Otherwise code 1007 calls onFinish, and anything else, including a null
                    // response, falls to onTourError. For example, error true with code 1007
                    // reaches onFinish, while error true with code 500 reaches onTourError.
                    if (response != null && !response.error) {
                        val tour = response.data.tour
                        playerStepListResponseInterface.onTourPosted(tour)
                    } else if (response?.code == 1007)
                        playerStepListResponseInterface.onFinish()
                    else
                        playerStepListResponseInterface.onTourError(response?.message?.get(0).toString())
                }

                override fun onError(error: Throwable?) {
                    // Only the throwable's message is forwarded, and it may be null.
                    playerStepListResponseInterface.onTourError(error?.message)
                }

            })

    }
}
