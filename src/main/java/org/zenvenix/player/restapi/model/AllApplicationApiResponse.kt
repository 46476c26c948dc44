/*
 * Gson envelope of error flag, code and messages around data; applications stays null when its key
 * is absent.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of GET /v3/application/list.
 */
class AllApplicationApiResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    var data: AllApplicationData? = null

    class AllApplicationData {
        @SerializedName("applications")
        var applications: List<ApplicationData>? = null
    }
}
