package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Represents the Admin's default language setting.
 *
 * @property language The code representing the default language.
 * @property voice The default voice associated with the language.
 * @property name The name or title associated with the default language setting.
 */

class AdminDefaultLanguage {

    /**
     * Each field stays null when its key is missing from the JSON, so readers must null-check each
     * one.
     */
    @SerializedName("language")
    var language: String? = null

    @SerializedName("voice")
    var voice: String? = null

    @SerializedName("name")
    var name: String? = null
}
