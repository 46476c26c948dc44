/*
 * Checks the start-up arguments before building the player application. Both methods log an error
 * and return without building when the activity is null or either string is null or empty.
 * Otherwise they pass the activity and both strings to MGPlayerApplication.Builder and call build.
 * The last flag is false on the key path and true on the token path.
 */
package org.zenvenix.player

import android.app.Activity
import android.util.Log
import org.zenvenix.player.util.MGPlayerApplication

object PlayerSDK {
    @JvmStatic
    fun initializePlayerSDK(activity: Activity?, orgrKey: String?, secretKey: String?) {
        if (activity == null) {
            Log.e("PlayerSDK", "error: Application context should not be null")
            return
        }
        if (orgrKey == null || orgrKey.isEmpty()) {
            Log.e("PlayerSDK", "error: OrganizationKey should not be null")
            return
        }
        if (secretKey == null || secretKey.isEmpty()) {
            Log.e("PlayerSDK", "error: SecretKey should not be null")
            return
        }
        MGPlayerApplication.Builder(activity, orgrKey, secretKey, false).build()
    }

    @JvmStatic
    fun initializePlayerSDKSSO(activity: Activity?, token: String?, teamUrl: String?) {
        if (activity == null) {
            Log.e("PlayerSDK", "error: Application context should not be null")
            return
        }
        if (token == null || token.isEmpty()) {
            Log.e("PlayerSDK", "error: Token should not be null")
            return
        }
        if (teamUrl == null || teamUrl.isEmpty()) {
            Log.e("PlayerSDK", "error: Team Url should not be null")
            return
        }
        // Drop the URL scheme so only the host part is passed on
        var teamUrl = teamUrl
        // https is tested first, and replace removes every occurrence of the matched scheme, not
        // just a leading one; a value with no scheme passes through unchanged.
        if (teamUrl.contains("https://")) {
            teamUrl = teamUrl.replace("https://", "")
        } else if (teamUrl.contains("http://")) {
            teamUrl = teamUrl.replace("http://", "")
        }
        MGPlayerApplication.Builder(activity, token, teamUrl, true).build()
    }
}
