/*
 * Success and error callbacks reporting the outcome of a client push.
 */
package app.player.push

import org.zenvenix.player.restapi.model.PushClientApiResponse

interface PushClientCallback {
    fun onPushResponse(push: PushClientApiResponse)
    fun onPushError(errorMsg: String?)
}
