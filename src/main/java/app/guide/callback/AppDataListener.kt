/*
 * Receives an ApplicationData result or a possibly null error message.
 */
package app.guide.callback

import org.zenvenix.player.restapi.model.ApplicationData

interface AppDataListener {
    fun onAppData(appData: ApplicationData)
    fun onError(error: String?)
}
