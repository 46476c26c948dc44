/*
 * Checks that PlayerSDKUtils's current screen follows the activity the host shows. It is first the
 * logged-in host, then the schedule screen started from the host's 7004 button, then the host
 * again after setCurrentScreen. It also checks that the badge is visible on the schedule screen
 * and that the player service is not running.
 */
package org.zenvenix.player

import android.view.View
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class PlayerSDKUtilsTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun hostQueriesFollowTheScreenTheHostShows() {
        val host = sdk.startLoggedIn()
        val utils = PlayerSDKUtils.getInstance()
        assertSame(host, utils.getCurrentScreen())

        host.findViewById<View>(7004).performClick()
        // Under Robolectric the click only records the started intent; sdk.start builds the
        // schedule activity from that intent.
        val schedule = sdk.start(ExampleScheduleActivity::class.java, shadowOf(sdk.app).nextStartedActivity)
        assertSame(schedule, utils.getCurrentScreen())
        utils.setCurrentScreen(host)
        assertSame(host, utils.getCurrentScreen())

        assertTrue(utils.isBinaryIndicatorVisible(schedule))
        assertFalse(utils.isPlayerServiceIsRunning())
    }
}
