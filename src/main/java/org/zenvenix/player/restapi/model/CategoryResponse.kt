/*
 * Gson envelope whose data holds one category under the key category; each level is null when its
 * key is missing.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of GET /v3/category.
 */
class CategoryResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    var data: CategoryResponseData? = null

    class CategoryResponseData {
        @SerializedName("category")
        var category: CategoryData? = null
    }
}
