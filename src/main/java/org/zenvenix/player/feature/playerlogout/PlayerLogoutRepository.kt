/*
 * Calls the logout endpoint of the shared PlayerRestManager on a new thread and reports the
 * outcome to a PlayerEventListener on the Android main thread. setLogoutInterface must run before
 * logout, because every callback reads the lateinit listener.
 */
package org.zenvenix.player.feature.playerlogout

import android.content.Context
import app.net.api.PlayerRestManager
import app.player.listener.PlayerEventListener
import org.zenvenix.player.restapi.model.LogoutResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class PlayerLogoutRepository(context: Context) {

    private val apiClient = PlayerRestManager.getInstance(context)

    private lateinit var mPlayerLogoutInterface: PlayerEventListener

    fun setLogoutInterface(playerLogoutInterface: PlayerEventListener) {
        mPlayerLogoutInterface = playerLogoutInterface
    }

    fun logout() {
        // If logOut returns null, the safe calls skip the request and no listener method runs.
        apiClient.logOut()
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogoutResponse?>() {
                override fun onSuccess(response: LogoutResponse?) {
                    // A null response calls nothing on the listener. Error false reaches onShow,
                    // and error true reaches onHide.
                    if (response != null) {
                        if (!response.error) {
                            mPlayerLogoutInterface.onShow()
                        } else {
                            mPlayerLogoutInterface.onHide()
                        }
                    }
                }

                override fun onError(error: Throwable?) {
                    // Only the throwable's message is passed on, and it may be null.
                    mPlayerLogoutInterface.onMessage(error?.message)
                }
            })
    }
}
