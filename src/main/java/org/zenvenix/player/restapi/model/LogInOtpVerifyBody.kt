/*
 * Request body that pairs a verification code with a token, both nullable.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class LogInOtpVerifyBody {
    @SerializedName("code")
    var code:String? = null
    @SerializedName("token")
    var token:String? = null
}
