/*
 * Serializable, so a tour can travel in an Intent or Bundle together with its steps and media
 * files. is_published is private with an explicit getter, so Gson still reads and writes the field
 * by name, while Kotlin callers use is_published() instead of a property. The defaults apply only
 * to missing keys. A key sent as an explicit null is still written as null by Gson into these
 * non-null fields.
 */
package org.zenvenix.player.restapi.model

import java.io.Serializable

/**
 * The tour with its steps, as GET /v3/tour returns it. The names are Tour's, because callers turn
 * it into a Tour by a Gson round trip that matches field names. Every field has a default, so keys
 * missing from the JSON keep them instead of becoming null.
 */
data class TourPostTour(
    var tour_id: String = "",
    var category_id: String = "",
    var user_id: String = "",
    var organization_id: String = "",
    var tour_title: String = "",
    var tour_description: String = "",
    var tour_image: String = "",
    var tour_thumbnail: String = "",
    var tour_type: String = "",
    var tour_settings: String = "",
    var tour_url: String = "",
    var tour_order: String = "",
    var is_private: String = "",
    private var is_published: String = "",
    var is_active: String = "",
    var creation_date: String = "",
    var modification_date: String = "",
    var application_id: String = "",
    var is_locked: String = "",
    var creator_id: String = "",
    var image_path: String = "",
    var thumbnail_path: String = "",
    var user_first_name: String = "",
    var user_last_name: String = "",
    var user_email: String = "",
    var category_title: String = "",
    var step_count: String = "",
    var image_url: String = "",
    var thumbnail_url: String = "",
    var type: String = "",
    var app_name: String = "",
    var video_url: String = "",
    var steps: List<TourSteps> = ArrayList(),
    var media_files: List<MediaFile> = ArrayList()
) : Serializable {

    /**
     * "1" when the tour is published.
     */
    fun is_published(): String = is_published

    /**
     * Serializable as well, because serializing TourPostTour reaches each item of media_files;
     * video is null when its key is missing.
     */
    class MediaFile : Serializable {
        var video: String? = null
    }
}
