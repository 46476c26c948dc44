/*
 * Receives a login response on result, or a nullable error message on failure.
 */
package app.login.callback

import org.zenvenix.player.restapi.model.LogInResponse

interface LoginResultCallback {
    fun onResult(response:LogInResponse)
    fun onFailure(error: String?)
}
