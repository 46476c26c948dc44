/*
 * Request body for resending a code, pairing an email with a token.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class LogInResendOtpVerifyBody {
    @SerializedName("email")
    var email:String? = null
    @SerializedName("token")
    var token:String? = null
}
