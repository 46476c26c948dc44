package org.zenvenix.player.restapi.model

import java.io.Serializable

/**
 * TourApiResponse Model
 */
data class TourApiResponse(
        var error : Boolean = false,
        var code : Int = 0,
        var message : Array<String>,
        var data : TourData
) : Serializable
