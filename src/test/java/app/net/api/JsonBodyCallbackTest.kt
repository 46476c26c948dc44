/*
 * Checks that a timestamp request carrying a stale CDN signature fails with the server's own
 * message instead of returning a value.
 */
package app.net.api

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class JsonBodyCallbackTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun aRejectedTimestampReachesOnErrorWithTheServersMessage() {
        val timestamp = PlayerRestManager.getInstance(sdk.app).fetchTimestamp("101", "?Expires=1&Org=101&Signature=stale")!!
        try {
            timestamp.toBlocking().value()
            fail("the stale signature was accepted")
        } catch (e: RuntimeException) {
            // The blocking call may throw the error itself or wrap it, so the message is read from
            // the cause when there is one.
            assertEquals("Invalid or expired CDN signature", (e.cause ?: e).message)
        }
    }
}
