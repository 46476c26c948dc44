/*
 * Non-null refresh and access tokens; as a data class it compares by value.
 */
package org.zenvenix.player.restapi.model

data class TokenApiData(var refreshtoken:String, var accesstoken:String){
}
