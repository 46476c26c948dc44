/*
 * Fetches the CDN signature for an organization and saves it into the session user before
 * signalling completion. The request runs on a new thread and callbacks arrive on the main thread.
 * SyncWorker relies on this save-then-notify order to read the new signature inside its
 * onComplete.
 */
package org.zenvenix.player.feature.cdnSignature

import android.content.Context
import app.guide.callback.simple.CompletionListener
import app.net.api.PlayerRestManager
import org.zenvenix.player.restapi.model.CDNSignatureResponse
import org.zenvenix.player.util.AppSessionManager
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerCDNSignatureRepository(context: Context) {

    private val cdnApi: PlayerRestManager = PlayerRestManager.getInstance(context)
    private val sessionManager = AppSessionManager(context)
    /**
     * This listener is optional: while it is null, a successful signature is still saved, but no
     * listener is told of success or failure.
     */
    private var cdnCallback: CompletionListener? = null

    fun fetchCdnSignature(organizationId: String) {
        cdnApi.getCdnSignature(organizationId)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CDNSignatureResponse>() {
                override fun onSuccess(value: CDNSignatureResponse?) {

                    // Only an explicit error of false counts as success; a null response takes the
                    // else branch and reports onError with a null message.
                    if (value?.error == false) {
                        val userData = sessionManager.user
                        userData?.cdnSignature = value.data?.cdnSignature.toString()
                        sessionManager.setUser(userData)
                        cdnCallback?.onComplete()
                    }else{
                        cdnCallback?.onError(value?.message?.get(0))
                    }

                }

                override fun onError(error: Throwable?) {
                    cdnCallback?.onError(error?.message)
                }
            })
    }

    fun setCdnCallback(cdnCallback: CompletionListener) {
        this.cdnCallback = cdnCallback
    }
}
