/*
 * Login reply holding an error flag, a message array, the login data and a numeric code.
 */
package org.zenvenix.player.restapi.model

data class LogInResponse(var error: Boolean = false,var message: Array<String>, var data: LogInData, var code: Int = 0 )
