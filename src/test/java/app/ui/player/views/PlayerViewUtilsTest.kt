package app.ui.player.views

import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.R

@RunWith(RobolectricTestRunner::class)
class PlayerViewUtilsTest {

    @Test
    fun launcherLayoutInflatesWithItsBadge() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val launcher = PlayerViewUtils().inflateLauncherView(activity)
        assertNotNull(launcher)
        assertEquals(4989, launcher!!.id)
        assertNotNull(launcher.findViewById<View>(R.id.tv_binaryIndicator))
    }
}
