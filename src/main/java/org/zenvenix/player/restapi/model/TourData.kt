package org.zenvenix.player.restapi.model

import java.io.Serializable

/**
 * Tour Data
 */
data class TourData (
        var tour : TourPostTour
) : Serializable
