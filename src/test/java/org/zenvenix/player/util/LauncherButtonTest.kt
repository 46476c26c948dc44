/*
 * Checks the SDK's floating launcher button on two screens: exactly one per screen even after
 * pause and resume, the badge on the host screen but not the plain one, a drag that moves the
 * button without opening anything, a tap that opens the home screen, and a tap with no saved user
 * that signs in again instead.
 */
package org.zenvenix.player.util

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class LauncherButtonTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    /** A host screen no tour targets. */
    class PlainHostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            // An AppCompat theme must be set before super.onCreate, since AppCompatActivity
            // rejects other themes.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    /**
     * Counts views with the launcher's id anywhere in the tree, so a duplicate button would show
     * as 2.
     */
    private fun buttons(root: View): Int =
        (if (root.id == 4989) 1 else 0) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { buttons(g.getChildAt(it)) } } ?: 0)

    /**
     * One event whose down time and event time are both now, with no meta state.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun oneButtonPerScreenWithBadgeOpensHomeDragsAndLogsInAgainWithNoUser() {
        val host = sdk.startLoggedIn()
        val controller = Robolectric.buildActivity(PlainHostActivity::class.java).setup()
        val plain = controller.get()
        sdk.waitFor("the button on the plain screen") { sdk.launcher(plain) != null }
        // A pause and resume must not add a second button to the screen.
        controller.pause().resume()
        sdk.idle(300)
        assertEquals(1, buttons(plain.window.decorView))
        assertEquals(1, buttons(host.window.decorView))

        val hostButton = sdk.launcher(host)!!
        assertEquals(View.VISIBLE, hostButton.visibility)
        assertEquals(View.VISIBLE, hostButton.findViewById<View>(R.id.tv_binaryIndicator).visibility)
        assertEquals(View.GONE, sdk.launcher(plain)!!.findViewById<View>(R.id.tv_binaryIndicator).visibility)
        assertTrue(PlayerSDKUtils.getInstance().isBinaryIndicatorVisible(host))
        assertFalse(PlayerSDKUtils.getInstance().isBinaryIndicatorVisible(plain))

        val button = sdk.launcher(plain)!!
        val x = button.x
        val y = button.y
        // A drag from (100, 300) to (60, 250) moves the button by (-40, -50) and starts nothing.
        touch(button, MotionEvent.ACTION_DOWN, 100f, 300f)
        touch(button, MotionEvent.ACTION_MOVE, 60f, 250f)
        touch(button, MotionEvent.ACTION_UP, 60f, 250f)
        assertEquals(x - 40, button.x)
        assertEquals(y - 50, button.y)
        assertEquals(null, shadowOf(sdk.app).nextStartedActivity)

        // A 2 px by 1 px wobble still counts as a tap: it opens home with FLAG_ACTIVITY_SINGLE_TOP
        // set.
        touch(button, MotionEvent.ACTION_DOWN, 100f, 300f)
        touch(button, MotionEvent.ACTION_UP, 102f, 301f)
        val started = shadowOf(sdk.app).nextStartedActivity
        assertEquals(IPSDKPlayerHomeActivity::class.java.name, started.component!!.className)
        assertNotEquals(0, started.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val session = AppSessionManager(host)
        // With the user removed, a tap only shows the Initializing toast and starts a new login,
        // counted by requests naming signin.
        session.saveUser(null)
        val logins = sdk.server.requests.count { it.contains("signin") }
        hostButton.performClick()

        assertEquals("Initializing", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(sdk.app).nextStartedActivity)
        sdk.waitFor("the second login") { session.user != null }
        assertEquals(logins + 1, sdk.server.requests.count { it.contains("signin") })
    }
}
