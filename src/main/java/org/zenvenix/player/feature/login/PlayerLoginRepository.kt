/*
 * Sends login requests through a PlayerRestManager and reports each outcome to one UserCallback.
 * Every login method uses the same pipeline: the request runs on a new thread, the result is
 * observed on the Android main thread, and onSuccess or onError forwards it to the callback. The
 * callback is a lateinit field, so setLoginResponseInterface must be called before any response
 * arrives; otherwise reading it throws UninitializedPropertyAccessException.
 */
package org.zenvenix.player.feature.login

import android.content.Context
import app.net.api.PlayerRestManager
import app.user.callback.UserCallback
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.LogInResponse
import org.zenvenix.player.restapi.model.SSOLoginBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerLoginRepository(context: Context) {

    /**
     * Single receiver for every result; it is read when a response arrives, so the most recently
     * set callback is the one notified.
     */
    private lateinit var loginResponseInterface: UserCallback
    /**
     * Obtained once at construction from the factory using the given context.
     */
    private val api: PlayerRestManager = PlayerRestManager.factory.getInstance(context)
    private val successCode=1015


    fun setLoginResponseInterface(loginResponseInterface: UserCallback) {
        this.loginResponseInterface = loginResponseInterface
    }


    /** Logs in with the given body; a response with [successCode] delivers a token instead of a user. */
    fun logIn(logInBody: LogInBody) {
        // Each step uses safe calls, so if the API returns no Single, nothing is subscribed and
        // the callback is never invoked.
        api.logIn(logInBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(logInResponse: LogInResponse?) {
                    // The success-code check comes first: an error-free response whose code equals
                    // successCode passes the token and a null user, while any other error-free
                    // code falls through to the next branch and passes the user with a null token.
                    if(logInResponse!=null && !logInResponse.error && logInResponse.code==successCode) {
                        val successPayload = logInResponse.data.token
                        loginResponseInterface.onUserResult(logInResponse.code, null, successPayload)
                    }else if(logInResponse!=null && !logInResponse.error) {
                        loginResponseInterface.onUserResult(logInResponse.code, logInResponse.data.user, null)
                    } else {
                        // Reached for a null response or one with the error flag set; the first
                        // entry of message is forwarded as text.
                        loginResponseInterface.onUserError(logInResponse?.message?.get(0).toString())
                    }
                }
                override fun onError(error: Throwable?) {
                    // Transport or parsing failures arrive here and forward only the throwable's
                    // message.
                    loginResponseInterface.onUserError(error?.message)
                }
            })
    }


    /** Logs in with a fixed default body. */
    fun loginWithDefaults() {
        val logInBody=LogInBody("","","0","string")
        api.logInAndValidate(logInBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(logInResponse: LogInResponse?) {
                    if(logInResponse!=null && !logInResponse.error) {
                        loginResponseInterface.onUserResult(logInResponse.code, logInResponse.data.user, null)
                    } else{
                        loginResponseInterface.onUserError(logInResponse?.message?.get(0).toString())
                    } }
                override fun onError(error: Throwable?) { loginResponseInterface.onUserError(error?.message) }
            })
    }

    /**
     * Only team_url is set on the request body; the token goes to the API call as a separate
     * argument. Results are handled as in loginWithDefaults, with no token branch.
     */
    fun ssoLogin(teamUrl:String, token:String){
        val ssoBody= SSOLoginBody()
        ssoBody.team_url=teamUrl
        api.ssoLogIn(ssoBody, token)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(logInResponse: LogInResponse?) {
                    if(logInResponse!=null && !logInResponse.error) {
                        loginResponseInterface.onUserResult(logInResponse.code, logInResponse.data.user, null)
                    }else{
                        loginResponseInterface.onUserError(logInResponse?.message?.get(0).toString())
                    } }
                override fun onError(error: Throwable?) { loginResponseInterface.onUserError(error?.message) }
            })
    }

}
