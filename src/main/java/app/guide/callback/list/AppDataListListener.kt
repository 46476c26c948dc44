/*
 * Receives a list of ApplicationData, a completion signal, or a nullable error.
 */
package app.guide.callback.list

import org.zenvenix.player.restapi.model.ApplicationData

interface AppDataListListener {
    fun onAppDataList(appDataList: List<ApplicationData>)
    fun onError(error: String?)

    fun onComplete()
}
