package app.tour.callback

import org.zenvenix.player.restapi.model.Tour

/**
 * Callback interface for delivering a list of tours
 *
 */
interface TourListCallback {
    /**
     * Called when the tours are loaded
     * @param tours the list of tours
     */
    fun onToursLoaded(tours: List<Tour>)

    /**
     * Called when there is an error loading the tours
     * @param message the error message, if any
     */
    fun onError(message: String?)
}
