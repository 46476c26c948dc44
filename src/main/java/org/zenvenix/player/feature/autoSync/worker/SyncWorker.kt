/*
 * Refreshes the user's CDN signature in the background and then runs the player auto sync. doWork
 * starts the signature request. On success the signature repository saves the new signature into
 * the session user, and its completion callback then starts the sync request. The sync request
 * reads that user again, so it sends the updated signature along with the organization id. Each
 * request retries itself from its own error callback, and sync responses go to OrgJsonUtils.
 */
package org.zenvenix.player.feature.autoSync.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.guide.callback.json.JsonListener
import app.guide.callback.simple.CompletionListener
import app.net.api.ApiClient2
import org.json.JSONObject
import org.zenvenix.player.feature.autoSync.OrgJsonUtils
import org.zenvenix.player.feature.cdnSignature.PlayerCDNSignatureRepository
import org.zenvenix.player.feature.playerGuideList.repository.PlayerAutoSyncRepository
import org.zenvenix.player.util.AppSessionManager
import timber.log.Timber

class SyncWorker (
    var appContext: Context,
    workerParameters: WorkerParameters
) : Worker(appContext, workerParameters) {

    /**
     * Returns success as soon as the signature request has been started; both network calls finish
     * later on their callbacks, so the result does not depend on their outcome.
     */
    override fun doWork(): Result {
        syncCdnSignature()
        Timber.e("Work Manager is called")
        return Result.success()
    }

    private fun runAutoSync() {
        val appSessionManager = AppSessionManager(appContext)
        // The user is read here, after the signature repository has stored it, which is how
        // fetchSyncData receives the refreshed cdnSignature; with no stored user nothing is
        // fetched.
        val user = appSessionManager.user ?: return

        // The error callback below shares this counter: failures at counts 0 and 1 each start a
        // new request and a failure at count 2 does not, so at most three attempts are made.
        var retryCount = 0
        // The refresh token is handed to the shared ApiClient2 before any request; if getInstance
        // returns null the assignment is skipped.
        ApiClient2.getInstance(appContext)?.refreshToken = user.refreshtoken

        val context = appContext

        val playerAutoSyncRepository = PlayerAutoSyncRepository(context)
        playerAutoSyncRepository.setJsonInterface(object: JsonListener {
            override fun onJsonResponse(responseOrgJson: JSONObject) {
                Timber.d(responseOrgJson.toString())
                // The response is passed to the shared OrgJsonUtils instance through
                // isOrgJsonUpdated; its return value is not used here.
                OrgJsonUtils.getOrCreateInstance(context).isOrgJsonUpdated(responseOrgJson)
            }

            override fun onComplete() {
                Timber.e("PlayerAutoSync API Failed")
            }

            override fun onError(error: String?) {
                // Retry the sync request at most twice
                if(retryCount < 2){
                    retryCount++
                    playerAutoSyncRepository.fetchSyncData(user.organizationId,user.cdnSignature)
                }
                Timber.e("PlayerAutoSync Auto Sync API Error "+error)
            }
        })

        playerAutoSyncRepository.fetchSyncData(user.organizationId,user.cdnSignature)
    }

    fun syncCdnSignature() {
        var retryCount = 0
        val appSessionManager = AppSessionManager(appContext)
        // With no signed-in user the method returns before any request, so neither the signature
        // refresh nor the sync runs.
        val user = appSessionManager.user ?: return
        Timber.e("PlayerAutoSync - CDN Executed")

        val context = appContext

        ApiClient2.getInstance(context)?.refreshToken = user.refreshtoken

        val cdnSignatureRepository = PlayerCDNSignatureRepository(context)
        cdnSignatureRepository.setCdnCallback(object : CompletionListener {
            override fun onComplete() {
                // The auto sync runs once the CDN signature is refreshed
                runAutoSync()
            }

            override fun onError(error: String?) {
                Timber.e("Error Caught in CDNAPI " + error)
                // Retry the signature request at most twice
                if (retryCount < 2) {
                    retryCount++
                    cdnSignatureRepository.fetchCdnSignature(user.organizationId)
                }
            }
        })
        cdnSignatureRepository.fetchCdnSignature(user.organizationId)
    }

}
