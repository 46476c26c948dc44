/*
 * Holds one tour record, parcelable through @Parcelize so it can be passed between Android
 * components, with every scalar field, including ids, flags, counts and dates, kept as a String,
 * and its steps kept as a list.
 */
package org.zenvenix.player.restapi.model

import android.os.Parcelable
import java.util.Locale
import kotlinx.android.parcel.Parcelize

/**
 * Tour
 */
@Parcelize
class Tour (
    var tour_id : String,
    var category_id : String,
    var user_id : String,
    var organization_id : String,
    var tour_title : String,
    var tour_description: String,
    var tour_image: String,
    var tour_thumbnail: String,
    var tour_type : String,
    var tour_settings : String,
    var tour_url : String,
    var tour_order: String,
    var is_private : String,
    var is_published : String,
    var is_active : String,
    var creation_date : String,
    var modification_date : String,
    var application_id : String,
    var is_locked : String,
    var creator_id : String,
    var image_path : String,
    var thumbnail_path : String,
    var user_first_name : String,
    var user_last_name : String,
    var user_email : String,
    var category_title : String,
    var step_count : String,
    var image_url : String,
    var thumbnail_url : String,
    var type : String,
    var app_name : String,
    var video_url : String,
    var notificationStatus : String,
    var steps : List<TourSteps>
) : Parcelable {

    /**
     * Returns the tour title in capitals, such as "city tour" becoming "CITY TOUR"; using
     * Locale.ROOT keeps the result the same on every device locale, so under Turkish, "i" still
     * maps to "I".
     */
    fun getUpperCaseTitle(): String {
        return tour_title.uppercase(Locale.ROOT)
    }
}
