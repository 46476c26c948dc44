package org.zenvenix.player.restapi.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Every field has a default, so Gson builds this through the no-arg constructor and keys missing
 * from the JSON keep their defaults. total_publish_tour is text; "0" means no published tours.
 */
@Parcelize
data class CategoryData(

    @SerializedName("category_id")
    var category_id: String? = null,

    @SerializedName("application_id")
    var application_id: String? = null,

    @SerializedName("organization_id")
    var organization_id: String? = null,

    @SerializedName("modification_date")
    var modification_date: String? = null,

    @SerializedName("total_publish_tour")
    var total_publish_tour: String? = null,

    @SerializedName("tours")
    var tours: List<Tour>? = null
) : Parcelable
