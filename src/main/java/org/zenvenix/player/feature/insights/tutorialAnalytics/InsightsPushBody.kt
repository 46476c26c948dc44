/*
 * Wraps a list of analytics payload entries together with client, signature and event chain
 * identifiers for Gson serialization.
 */
package org.zenvenix.player.feature.insights.tutorialAnalytics

import com.google.gson.annotations.SerializedName

class InsightsPushBody {
    @SerializedName("app_client_id")
    var appClientId: String? = null
    /**
     * With no annotation, the JSON key is payload, and the entries are untyped.
     */
    var payload: List<Any?>? = null

    @SerializedName("signature")
    var signature: String? = null

    @SerializedName("event_chain_id")
    var eventChainId: String? = null
}
