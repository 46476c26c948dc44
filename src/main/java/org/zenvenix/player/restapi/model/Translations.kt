/*
 * Gson fills these fields from the JSON keys language, name and voice.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class Translations {
    @SerializedName("language")
    var language: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("voice")
    var voice: String? = null

    /**
     * Needs name to be set, because the !! throws a NullPointerException when it is null.
     */
    override fun toString(): String {
        return name!!
    }
}
