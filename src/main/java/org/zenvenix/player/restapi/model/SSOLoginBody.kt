/*
 * One-field request body; its JSON key would be the property name team_url.
 */
package org.zenvenix.player.restapi.model

class SSOLoginBody {
    var team_url: String? = null
}
