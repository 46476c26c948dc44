/*
 * Receives one application's data, stores its Gson serialization under its application_id in the
 * given organization JSON snapshot, and saves the whole snapshot back as the stored orgJson.
 * Errors are only logged.
 */
package org.zenvenix.player.feature.autoSync

import app.guide.callback.AppDataListener
import com.google.gson.Gson
import org.json.JSONObject
import org.zenvenix.player.restapi.model.ApplicationData
import timber.log.Timber

class ApplicationDataListener(private val savedOrgJson: JSONObject, var utils: OrgJsonUtils) : AppDataListener {
    override fun onAppData(applicationData: ApplicationData) {
        val key = applicationData.application_id
        savedOrgJson.put(key, JSONObject(Gson().toJson(applicationData)))
        utils.appSessionManager.orgJson = savedOrgJson.toString()
        Timber.e("Update App - $savedOrgJson")
    }

    override fun onError(errorMessage: String?) {
        Timber.e("Error found in Application Api - $errorMessage")
    }
}
