/*
 * Holds mutable smart-tip display settings; every field starts as an empty string, zero or false,
 * so none is ever null.
 */
package org.zenvenix.player.restapi.model

class IPSDKSmartTipInfo {
    var smartTipIcon = ""
    var smartTipIconPosition: String = ""
    var smartTipTitle = ""
    var smartTipTitlePosition: String = ""
    var smartTipDisplayOn: String = ""
    var type: String = ""
    var guidanceMessage: String = ""
    var ductTapeDescription: String = ""
    var disableElement: String = ""
    var ductTapeOpacity: Int = 0
    var disableElementType: String = ""
    var showDuctTapeOnClick: Boolean = false
}
