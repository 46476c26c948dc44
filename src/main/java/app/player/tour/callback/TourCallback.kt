/*
 * Success and error callbacks for posting a tour; implementing onFinish is optional.
 */
package app.player.tour.callback

import org.zenvenix.player.restapi.model.TourPostTour

interface TourCallback {
    fun onTourPosted(tourPost: TourPostTour)
    fun onTourError(errorMsg: String?)

    fun onFinish() {}
}
