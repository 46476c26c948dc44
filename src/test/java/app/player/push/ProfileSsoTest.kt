/*
 * Logs in through the example host's SSO extras and opens the profile page directly in a home
 * activity. For this user, whose role is creator, the logout label and image are hidden and the
 * player-mode switch row is shown. Turning the switch on leaves the home screen running. Turning
 * it off finishes the screen, clears the role flag, keeps the role and starts the home activity
 * again.
 */
package app.player.push

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.R
import org.zenvenix.player.example.ExampleHostActivity
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class ProfileSsoTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun ssoCreatorHasNoLogoutButThePlayerModeSwitchWhoseOffRestartsHome() {
        val host = sdk.start(Intent().putExtra(ExampleHostActivity.EXTRA_SSO_TOKEN, sdk.server.ssoToken)
            .putExtra(ExampleHostActivity.EXTRA_TEAM_URL, sdk.server.teamUrl))
        val session = AppSessionManager(host)
        // The profile page reads both the user and the org JSON, so the test waits until both are
        // stored.
        sdk.waitFor("the SSO login") { session.user != null && session.orgJson != null }
        val home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java,
            Intent(host, IPSDKPlayerHomeActivity::class.java)).setup().get()
        // commitNow runs the transaction at once, so the fragment's view exists on the next line.
        home.supportFragmentManager.beginTransaction().replace(R.id.container, ProfilePageFragment.create()).commitNow()
        val profile = home.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()

        assertEquals(View.GONE, profile.findViewById<View>(R.id.iv_profilePage_logoutLabel).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.iv_profilePage_logoutImage).visibility)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.linearLayout_profilePage_Switch).visibility)
        val switch = profile.findViewById<SwitchCompat>(R.id.switch_profilePage_playerModeSwitch)
        // Setting isChecked runs the switch's change listener just as a tap would; the on position
        // must not finish the activity.
        switch.isChecked = true
        assertFalse(home.isFinishing)
        switch.isChecked = false
        assertTrue(home.isFinishing)
        assertFalse(session.isRoleAllowed)
        // Player mode off clears the role flag but leaves the stored role unchanged.
        assertEquals("creator", session.user.role)
        assertEquals(IPSDKPlayerHomeActivity::class.java.name, shadowOf(sdk.app).nextStartedActivity.component!!.className)
    }
}
