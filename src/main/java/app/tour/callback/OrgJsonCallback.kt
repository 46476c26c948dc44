/*
 * Delivers either an OrgJsonResponse or a possibly null error message.
 */
package app.tour.callback

import org.zenvenix.player.restapi.model.OrgJsonResponse

interface OrgJsonCallback {
    fun onResponse(response: OrgJsonResponse)
    fun onError (message: String?)
}
