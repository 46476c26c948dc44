/*
 * Gson reply carrying the issued secret under data.app_client_secret; reading it needs null checks
 * on data and on the secret itself.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a missing key leaves null. status is "success" when the secret was
 * issued.
 */
class ClientSecretApiResponse {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("data")
    var data: ClientSecretData? = null

    class ClientSecretData {
        @SerializedName("app_client_secret")
        var appClientSecret: String? = null
    }
}
