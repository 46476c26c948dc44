/*
 * Starts the example host with the server's SSO token and team URL and waits for the login to
 * finish. It then checks that the SSO sign-in endpoint was called and the key sign-in endpoint was
 * not, that the session is marked as an SSO login for user "Sam", and that the organization's
 * tours were saved.
 */
package org.zenvenix.player

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.example.ExampleHostActivity
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class PlayerSDKSsoTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun ssoStartLogsInWithTheTokenAndTeamUrlThenSavesTheOrganization() {
        val host = sdk.start(Intent()
            .putExtra(ExampleHostActivity.EXTRA_SSO_TOKEN, sdk.server.ssoToken)
            .putExtra(ExampleHostActivity.EXTRA_TEAM_URL, sdk.server.teamUrl))
        val session = AppSessionManager(host)
        // All four results arrive asynchronously in no fixed order, so the wait holds until the
        // user, the organization JSON, the launcher and the app secret all exist.
        sdk.waitFor("the SSO login") {
            session.user != null && session.orgJson != null && sdk.launcher(host) != null && session.getAppSecret() != null
        }
        assertEquals("Sam", session.user.firstName)
        assertTrue(session.isSSORequest())
        assertTrue("POST /v3/user/signin/edcast" in sdk.server.requests)
        assertFalse("POST /v3/user/keyservices/signin" in sdk.server.requests)
        assertTrue(session.tours.any { it.tour_title == "Plan a shift" })
    }
}
