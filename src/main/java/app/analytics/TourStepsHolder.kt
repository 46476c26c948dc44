/*
 * Holds one shared tour step list, which must be assigned before it is read.
 */
package app.analytics

import org.zenvenix.player.restapi.model.TourSteps

object TourStepsHolder {
    lateinit var steps: List<TourSteps>
}
