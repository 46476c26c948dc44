/*
 * Tests SDK startup with keys. It covers a good key login, an empty secret, a wrong secret, and an
 * app-secret fetch that fails and is fetched again at the next login. Each case starts the host
 * through SdkHost and inspects AppSessionManager and the server's request log.
 */
package org.zenvenix.player

import android.content.Intent
import android.util.Log
import app.net.api.PlayerRestManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.zenvenix.player.example.ExampleHostActivity
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager
import rx.plugins.RxJavaHooks

@RunWith(RobolectricTestRunner::class)
class PlayerSDKTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun keyStartLogsInRegistersAnalyticsAndSavesTheOrganization() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        assertEquals("Dana", session.user.firstName)
        assertTrue(session.isLoggedIn())
        sdk.waitFor("the analytics client") { session.getAppSecret() != null }
        assertNotNull(session.getAppClientId())
        assertTrue(session.tours.any { it.tour_title == "Create a work order" })
        assertFalse(session.categories.isEmpty())
    }

    @Test
    fun emptyKeysStartNothingAndWrongKeysLeaveNoUser() {
        // An empty secret must only log an error under the "PlayerSDK" tag that mentions
        // SecretKey; no request is sent and no organization key is saved.
        val empty = sdk.start(Intent().putExtra(ExampleHostActivity.EXTRA_SECRET_KEY, ""))
        sdk.idle(500)
        assertTrue(ShadowLog.getLogsForTag("PlayerSDK").any { it.type == Log.ERROR && it.msg.contains("SecretKey") })
        assertTrue(sdk.server.requests.isEmpty())
        assertNull(AppSessionManager(empty).orgKey)

        val wrong = sdk.start(Intent().putExtra(ExampleHostActivity.EXTRA_SECRET_KEY, "not-the-secret"))
        // Waits until the sign-in request has been sent, then gives the reply 1000 ms of looper
        // time to be handled before checking that no user or launcher exists.
        sdk.waitFor("the key login") { "POST /v3/user/keyservices/signin" in sdk.server.requests }
        sdk.idle(1000)
        val session = AppSessionManager(wrong)
        assertNull(session.user)
        assertFalse(session.isLoggedIn())
        assertNull(sdk.launcher(wrong))
        // Calls the login directly and blocks for up to 10 s; the failure's cause must carry the
        // server's message for bad keys.
        val failure = runCatching { PlayerRestManager.getInstance(wrong).logInAndValidate(LogInBody("", "", "0", "string"))!!
            .timeout(10, TimeUnit.SECONDS).toBlocking().value() }.exceptionOrNull()
        assertEquals("Invalid organization key or secret key", failure?.cause?.message)
    }

    @Test
    fun aClientSecretFetchThatFailedIsRetriedAtTheNextLogin() {
        val sso = Intent().putExtra(ExampleHostActivity.EXTRA_SSO_TOKEN, sdk.server.ssoToken)
            .putExtra(ExampleHostActivity.EXTRA_TEAM_URL, sdk.server.teamUrl)
        val session = AppSessionManager(sdk.app)
        // The secret fetch, the first request started once the client id is saved, goes to a closed port.
        RxJavaHooks.setOnSingleStart { _, onSubscribe ->
            if (session.getAppClientId() != null && session.getAppSecret() == null) System.setProperty("player.server.url", "http://127.0.0.1:1")
            onSubscribe
        }
        // finally removes the hook and restores the server URL even if the wait times out, so the
        // second start and later tests reach the server.
        try {
            sdk.start(sso)
            sdk.waitFor("the failed secret fetch") { session.getAppClientId() != null && !session.isClientRegistered() }
        } finally {
            RxJavaHooks.reset()
            System.setProperty("player.server.url", sdk.server.url)
        }
        // After the failed fetch the client id is kept but no secret was saved.
        assertNull(session.getAppSecret())

        // A second start with the same SSO intent must fetch the missing secret.
        sdk.start(sso)
        sdk.waitFor("the client secret") { session.getAppSecret() != null }
    }
}
