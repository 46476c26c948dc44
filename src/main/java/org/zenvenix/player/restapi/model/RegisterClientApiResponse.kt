/*
 * Gson maps the client registration reply here; any missing JSON key leaves its field null.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class RegisterClientApiResponse {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("data")
    var data: RegisterClientApiData? = null

    /**
     * Typed as Any, so the error can take any JSON shape.
     */
    @SerializedName("error")
    var error: Any? = null

    @SerializedName("errorCode")
    var errorCode: Int? = null

}
