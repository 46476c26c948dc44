/*
 * A plain holder without SerializedName in which even numbers are text, so a caller passes a limit
 * as "10" and not 10.
 */
package org.zenvenix.player.restapi.model

/**
 * Query parameters of GET /v3/tour/list. Every field is text, and a null one is left out of the
 * query.
 */
class TourRequest {
    var limit: String? = null
    var offset: String? = null
    var organizationId: String? = null
    var categoryId: String? = null
    var publishedGuides: String? = null
    var applicationId: String? = null
    var type: String? = null
}
