package org.zenvenix.player.feature.playerlogout

import app.player.listener.PlayerEventListener
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class PlayerLogoutRepositoryTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun logoutSignsTheAccessTokenOut() {
        val host = sdk.startLoggedIn()
        val token = AppSessionManager(host).user.accesstoken
        var signedOut = false
        PlayerLogoutRepository(host).apply {
            setLogoutInterface(object : PlayerEventListener {
                override fun onShow() { signedOut = true }
                override fun onMessage(errorMsg: String?) {}
                override fun onHide() {}
            })
            logout()
        }
        sdk.waitFor("the sign-out") { signedOut }
        assertTrue("POST /v3/user/signout" in sdk.server.requests)
        assertFalse(sdk.server.isAccessTokenActive(token))
    }
}
