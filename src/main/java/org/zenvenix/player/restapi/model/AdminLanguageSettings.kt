package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Represents language settings, which include default language and a list of translations.
 *
 * @property default The default language settings.
 * @property translations A list of language translations.
 */

class AdminLanguageSettings {

    @SerializedName("default")
    var default: AdminDefaultLanguage? = null

    /**
     * Empty by default, so callers can iterate without a null check when the key is absent.
     */
    @SerializedName("translations")
    var translations: List<Translations> = ArrayList()

}
