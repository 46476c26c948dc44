/*
 * Token reply wrapping TokenApiData; in Kotlin calls, only data has no default.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

data class TokenApiResponse(@SerializedName("error") var error:Boolean=false, @SerializedName("code") var code:Int=0, var message: Array<String>? = null, var data: TokenApiData){
}
