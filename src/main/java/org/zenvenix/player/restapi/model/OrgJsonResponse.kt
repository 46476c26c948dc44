/*
 * Gson envelope of the organization JSON. organization starts as an empty Organization, so a reply
 * without that key still gives an object, with null fields.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of GET /v3/organization/json. saveOrganization strips the applications out before the
 * response is stored, so a stored copy carries only the organization-level fields.
 */
class OrgJsonResponse {
    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null

    @SerializedName("organization")
    var organization: Organization = Organization()

    class Organization {
        @SerializedName("organization_id")
        var organizationId: String? = null

        /**
         * Numeric text, compared with the timestamp JSON's "modification_date" after parsing.
         */
        @SerializedName("modification_date")
        var modificationDate: String? = null

        // Mutable and nullable, so it can be emptied or set to null in place; a stored copy reads
        // back with whatever was left here.
        @SerializedName("applications")
        var applications: MutableList<ApplicationData>? = null
    }
}
