/*
 * Login request body whose property names serve directly as the JSON keys.
 */
package org.zenvenix.player.restapi.model

data class LogInBody(var email_id: String,
                     var password: String,
                     var keep_login: String,
                     var token: String)
