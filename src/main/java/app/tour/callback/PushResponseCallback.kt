/*
 * Delivers either a PushClientApiResponse or a possibly null error message.
 */
package app.tour.callback

import org.zenvenix.player.restapi.model.PushClientApiResponse

interface PushResponseCallback {
    fun onResponse(response: PushClientApiResponse)
    fun onError (message: String?)
}
