/*
 * Holds one tour step entirely as non-null strings, including its order, title, audio, image,
 * video and settings fields, and implements Serializable so a whole step can be written and read
 * with Java serialization.
 */
package org.zenvenix.player.restapi.model

import java.io.Serializable

data class TourSteps(

    var step_id: String,
    var tour_id: String,
    var application_id: String,
    var image_url: String,
    var image_path: String,
    var step_title: String,
    var step_order: String,
    var step_description: String,
    var screen_url: String,
    var step_settings: String,
    var step_audio_text: String,
    var step_audio: String,
    var step_type: String,
    var step_screen: String,
    var step_image: String,
    var step_video: String,
    var step_video_url: String
) : Serializable
