/*
 * Reports a login: the response on success, else a nullable error message.
 */
package app.login.callback

import org.zenvenix.player.restapi.model.LogInResponse

interface LoginCallback {
    fun onLoginSuccess(response:LogInResponse)
    fun onLoginError(error: String?)
}
