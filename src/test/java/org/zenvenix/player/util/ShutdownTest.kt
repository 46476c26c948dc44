/*
 * Checks that only destroying the first SDK host screen stops PlayerService, with the asserted
 * stop action in its intent, and that screens opened afterwards get no launcher button.
 */
package org.zenvenix.player.util

import app.guide.constants.GuideConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class ShutdownTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun destroyingTheFirstScreenStopsThePlayerAndTheCallbacks() {
        val hostController = sdk.startLoggedInController()
        val scheduleController = Robolectric.buildActivity(ExampleScheduleActivity::class.java).setup()
        sdk.waitFor("the button on the schedule") { sdk.launcher(scheduleController.get()) != null }
        scheduleController.pause().stop().destroy()
        // Destroying a later screen stops no service.
        assertNull(shadowOf(sdk.app).nextStoppedService)

        hostController.pause().stop().destroy()
        val stop = shadowOf(sdk.app).nextStoppedService
        assertEquals(PlayerService::class.java.name, stop.component!!.className)
        // The default 0 would mean the extra is absent.
        assertEquals(1011, stop.getIntExtra(GuideConstants.STOP_SERVICE_ACTION, 0))

        val later = Robolectric.buildActivity(ExampleScheduleActivity::class.java).setup().get()
        // Half a second of looper time gives the SDK room to add a button if it still would.
        sdk.idle(500)
        assertNull(sdk.launcher(later))
    }
}
