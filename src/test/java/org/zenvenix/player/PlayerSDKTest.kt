package org.zenvenix.player

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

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
}
