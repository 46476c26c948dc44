/*
 * Checks the retry on a rejected access token. After the server expires all tokens, a tour request
 * is rejected, a new token is fetched and the request is repeated. After only the client's copy is
 * cleared, the request is repeated with the stored token and no token call.
 */
package app.net.api

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class ApiClient2Test {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun aRejectedAccessTokenIsRefreshedOrReloadedAndTheRequestRetriedOnce() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        // Waiting for the stored app secret keeps the start-up requests ahead of the counts taken
        // below.
        sdk.waitFor("the analytics client") { session.getAppSecret() != null }
        val rest = PlayerRestManager.getInstance(host)
        val expired = session.user.accesstoken

        sdk.server.expireAccessTokens()
        var before = sdk.server.requests.size
        assertFalse(rest.getTour("501")!!.toBlocking().value().error)
        assertEquals(listOf("GET /v3/tour", "GET /v3/user/token", "GET /v3/tour"), sdk.server.requests.drop(before))
        val refreshed = session.user.accesstoken
        assertNotEquals(expired, refreshed)
        assertTrue(sdk.server.isAccessTokenActive(refreshed))

        PlayerRestManager.restfulService.clearAccessToken()
        before = sdk.server.requests.size
        assertFalse(rest.getTour("501")!!.toBlocking().value().error)
        // No token request this time: the cleared token comes back as the one stored after the
        // refresh.
        assertEquals(listOf("GET /v3/tour", "GET /v3/tour"), sdk.server.requests.drop(before))
        assertEquals(refreshed, PlayerRestManager.restfulService.accessToken)
    }
}
