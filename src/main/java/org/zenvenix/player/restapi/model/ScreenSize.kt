/*
 * Height and width read from JSON; a missing key leaves its value null.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class ScreenSize {
    @SerializedName("height")
    var height: Int? = null

    @SerializedName("width")
    var width: Int? = null
}
