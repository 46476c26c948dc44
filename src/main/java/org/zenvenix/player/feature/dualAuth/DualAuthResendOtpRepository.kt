/*
 * Asks the server through PlayerRestManager to send the login OTP again, and reports the outcome
 * to a LoginResultCallback. setResponseInterface has to be called first. The request is subscribed
 * on a new thread, and onResult or onFailure runs on the Android main thread.
 */
package org.zenvenix.player.feature.dualAuth

import android.content.Context
import app.login.callback.LoginResultCallback
import app.net.api.PlayerRestManager
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DualAuthResendOtpRepository(context: Context) {
    private val repository: PlayerRestManager = PlayerRestManager.getInstance(context)
    /**
     * If the callback is never set, the first response that reads this lateinit field throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dualAuthResendOtpResponseInterface : LoginResultCallback

    fun setResponseInterface(mDualAuthOtpResponseInterface: LoginResultCallback) {
        dualAuthResendOtpResponseInterface = mDualAuthOtpResponseInterface
    }

    fun resendLogInOtp(logInResendOtpVerifyBody : LogInResendOtpVerifyBody){
        // A null result from resendVerifyOtp means nothing is subscribed, so no callback ever
        // fires.
        repository.resendVerifyOtp(logInResendOtpVerifyBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if(value != null && !value.error){
                        dualAuthResendOtpResponseInterface.onResult(value)
                    }
                    else{
                        // If the response is null or flagged as an error, the first message entry
                        // is converted to text. A null response therefore reports "null".
                        dualAuthResendOtpResponseInterface.onFailure(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // The failure receives the whole stack trace as text, not just the exception
                    // message.
                    dualAuthResendOtpResponseInterface.onFailure(error?.stackTraceToString())
                }

            })
    }
}
