/*
 * Paging parameters for asking one organization's applications by type.
 */
package org.zenvenix.player.restapi.model

data class ApplicationRequestData(
    var organization_id:String,
    var limit:Int,
    var offset:Int,
    var type:String
)
