/*
 * Gson envelope with only the error flag, code and messages, and no data part.
 */
package org.zenvenix.player.restapi.model

/**
 * Reply of POST v3/user/signout. A missing key leaves error false, code 0 and message null.
 */
class LogoutResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
}
