/*
 * Gson envelope whose data.tours list is null, not empty, when the key is missing.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of GET /v3/tour/list.
 */
class TourListResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    var data: TourListData? = null

    class TourListData {
        @SerializedName("tours")
        var tours: List<Tour>? = null
    }
}
