/*
 * Checks the two levels of session wipe. clearPreviousSession drops the user, profile, org JSON
 * and categories but keeps the org key, client registration and client secret, which then also
 * serves as signature key and session id; clearData removes those too. Values are written with one
 * AppSessionManager and read through a second, so they must live in storage rather than in the
 * instance.
 */
package org.zenvenix.player.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.player.restapi.model.CategoryData
import org.zenvenix.player.restapi.model.User

@RunWith(RobolectricTestRunner::class)
class AppSessionManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aNewUserKeepsKeysAndAnalyticsClientWhileANewOrganizationWipesAll() {
        AppSessionManager(app).apply {
            saveKeys("org", "secret")
            setClientRegistered(true)
            setAppClientId("client-1")
            setAppClientSecret("s3cret")
            saveUser(User().apply { firstName = "Dana" })
            orgJson = "{}"
            categories = arrayListOf(CategoryData(category_id = "31"))
            setLoggedIn(true)
        }

        val session = AppSessionManager(app)
        session.clearPreviousSession()
        assertNull(session.userInfo)
        assertFalse(session.hasProfile())
        assertNull(session.orgJson)
        assertTrue(session.categories.isEmpty())
        assertEquals("org", session.orgKey)
        assertTrue(session.isClientRegistered())
        assertEquals("s3cret", session.getSignatureKey())
        assertEquals("s3cret", session.sessionId)

        session.clearData()
        assertNull(session.secretKey)
        assertFalse(session.isClientRegistered())
        assertNull(session.getAppSecret())
        assertFalse(session.hasSession())
    }
}
