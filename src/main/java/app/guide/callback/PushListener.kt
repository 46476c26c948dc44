/*
 * Receives a PushClientApiResponse on success or a possibly null error message.
 */
package app.guide.callback

import org.zenvenix.player.restapi.model.PushClientApiResponse

interface PushListener {
    fun onPushResponse(response: PushClientApiResponse)
    fun onError(error: String?)
}
