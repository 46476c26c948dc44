package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Represents Admin settings containing language configuration details.
 *
 * @property languageSetting The language settings for the Admin.
 */

class AdminSettings {

    @SerializedName("language_settings")
    @set:JvmName("setLanguageSettings")
    var languageSetting: AdminLanguageSettings? = null
}
