/*
 * Per-step display settings whose height and width default to the string "80".
 */
package org.zenvenix.player.restapi.model

class TutorialStepSettings {
    var stepType: String = ""
    var stepHeight: String = "80"
    var stepWidth: String = "80"
    var pdfUrl: String = ""

}
