/*
 * Receives the single result of an analytics push request. On success it checks for a "success"
 * status and non-null data, and errors are ignored.
 */
package org.zenvenix.player.feature.details.fragment

import org.zenvenix.player.restapi.model.PushClientApiResponse
import rx.SingleSubscriber

class AnalyticsResponseSubscriber : SingleSubscriber<PushClientApiResponse>() {

    override fun onError(error: Throwable) {
    }

    override fun onSuccess(pushClientApiResponse: PushClientApiResponse?) {
        // The safe call makes a null response compare unequal to "success", so a null response is
        // skipped.
        if (pushClientApiResponse?.status == "success") {
            val data = pushClientApiResponse?.data
            if (data != null) {
                val message = data.message
            }
        }
    }

}
