/*
 * Gson envelope around data.cdn_signature. A reply without data, or without the key, leaves a
 * null, so callers check both levels.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of GET /v3/organization/signature. The signature is appended as-is to every CDN URL.
 */
class CDNSignatureResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    var data: CDNSignatureData? = null

    class CDNSignatureData {
        @SerializedName("cdn_signature")
        var cdnSignature: String? = null
    }
}
