package org.zenvenix.player.accessibilityService

import java.io.Serializable

/**
 * Bounds of the target view's nearest parent, in pixels, read by Gson from a step's
 * "nearestParentRect".
 */
data class PlayerViewParentData(
    var left: Int = 0,
    var top: Int = 0,
    var right: Int = 0,
    var bottom: Int = 0
) : Serializable
