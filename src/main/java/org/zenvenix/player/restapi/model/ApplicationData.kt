/*
 * Holds one application record that Gson fills from JSON through the SerializedName keys, and that
 * Android passes between components as a Parcelable. Every server value arrives as a String,
 * including flags and dates. isSelected and categories carry no SerializedName and default to
 * false and null when built in Kotlin.
 */
package org.zenvenix.player.restapi.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApplicationData(

    @SerializedName("application_id")
     var application_id: String,

    @SerializedName("organization_id")
     var organization_id: String,

    @SerializedName("title")
     var title: String,

    @SerializedName("description")
     var description: String,

    @SerializedName("image_id")
     var image_id: String,

    @SerializedName("is_active")
     var is_active: String,

    @SerializedName("creation_date")
     var creation_date: String,

    @SerializedName("modification_date")
     var modification_date: String,

    @SerializedName("is_default")
     var is_default: String,

    @SerializedName("image_path")
     var image_path: String,

    @SerializedName("name")
     var name: String,
    @SerializedName("image_url")
    var image_url: String,

    var isSelected:Boolean = false,

    @SerializedName("mobile_app_id")
    var mobileAppId:String,

    var categories:List<CategoryData>? = null
    ): Parcelable
