/*
 * Reports a user lookup as a code, optional user and error, or an error alone.
 */
package app.user.callback

import org.zenvenix.player.restapi.model.User

interface UserCallback {
    fun onUserResult(code:Int,user:User?,error:String?)
    fun onUserError(error:String?)
}
