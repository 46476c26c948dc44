/*
 * Holds one step's description of an on-screen view, including its text, bounds and parent,
 * alongside tour and step metadata, as a mutable data class. Gson can fill it, and Java
 * serialization can pass it along only if the nested parent and smart-tip objects are also
 * serializable.
 */
package org.zenvenix.player.accessibilityService

import com.google.gson.annotations.SerializedName
import org.zenvenix.player.restapi.model.IPSDKSmartTipInfo
import java.io.Serializable
import java.util.ArrayList

/**
 * Only index, the four bounds and delay default to zero, and every other property must be
 * supplied. Gson reads smartTipInfo from either the "smartTip" or the "smartTipInfo" key but
 * writes it as "smartTip".
 */
data class PLayerEventData(
    var index: Int = 0,
    var text: String,
    var textList: ArrayList<String>,
    var resourceId: String,
    var viewClassName: String,
    var viewParentClassName: String,
    var viewParentId: String,
    var packageName: String,
    var content_desc: String,
    var Left: Int = 0,
    var right: Int = 0,
    var top: Int = 0,
    var bottom: Int = 0,
    var stepTitle: String,
    var audioUrl: String,
    var activityTitle: String,
    var activityClassName: String,
    var tour_id: String,
    var application_id: String,
    var step_id: String,
    var step_order: String,
    var message_position: String,
    var delay: Int = 0,
    var image_message_step: String,
    var nearestParentRect: PlayerViewParentData,
    var stepDescription: String,

    @SerializedName(value = "smartTip", alternate = ["smartTipInfo"])
    var smartTipInfo: IPSDKSmartTipInfo

): Serializable
