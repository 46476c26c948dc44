/*
 * Login result data made up of the signed-in user and the returned token.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

data class LogInData(var user: User, @SerializedName("token") var token: String)
