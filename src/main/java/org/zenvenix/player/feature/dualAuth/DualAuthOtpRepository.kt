/*
 * Sends an OTP verification request through PlayerRestManager and reports the outcome to a
 * LoginCallback. The caller must pass the callback to setResponseInterface before calling
 * verifyLogInOtp. The request runs on a new thread, and both outcomes are delivered on the Android
 * main thread.
 */
package org.zenvenix.player.feature.dualAuth

import android.content.Context
import app.login.callback.LoginCallback
import app.net.api.PlayerRestManager
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DualAuthOtpRepository(context: Context){
    private val repository: PlayerRestManager = PlayerRestManager.getInstance(context)
    /**
     * This is lateinit, so a response that arrives before setResponseInterface has been called
     * throws UninitializedPropertyAccessException when it reads this field.
     */
    private lateinit var dualAuthOtpResponseInterface : LoginCallback

    fun setResponseInterface(mDualAuthOtpResponseInterface: LoginCallback) {
        dualAuthOtpResponseInterface = mDualAuthOtpResponseInterface
    }

    fun verifyLogInOtp (loginOtpVerifyBody: LogInOtpVerifyBody){
        // When verifyOtp returns null, the safe calls skip the subscription, so neither callback
        // method is ever invoked.
        repository.verifyOtp(loginOtpVerifyBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if(value != null && !value.error){
                        dualAuthOtpResponseInterface.onLoginSuccess(value)
                    }
                    else{
                        // When value is null, the whole chain evaluates to null, and toString
                        // turns that into the text "null".
                        dualAuthOtpResponseInterface.onLoginError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    dualAuthOtpResponseInterface.onLoginError(
                        error?.stackTraceToString()
                    )
                }

            })
    }
}
