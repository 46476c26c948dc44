/*
 * Opens the profile page from the home toolbar's profile action for a logged-in user. It checks
 * the name, role and org lines, the hidden player-mode switch row, and that the avatar and the
 * logo both end up as bitmaps with the logo spinner hidden. Then it taps logout, confirms the
 * alert dialog and checks the sign-out. The activity must finish, the server must have seen the
 * sign-out request and no longer accept the old access token, both session flags must be cleared
 * and the home activity must be started again.
 */
package app.player.push

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.zenvenix.player.R
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class ProfilePageTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun menuShowsTheUserAndLogoutSignsOutClearsFlagsAndRestartsHome() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        // Read before logout, so the server can be asked afterwards whether this exact token is
        // still active.
        val token = session.user.accesstoken
        val home = sdk.openHome(host)
        sdk.idle(200)
        // The profile action is run on the toolbar of the fragment in R.id.container; the profile
        // page takes that container, so it is looked up again after idling.
        home.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
            .findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ipsdk_action_profile, 0)
        sdk.idle(200)

        val profile = (home.supportFragmentManager.findFragmentById(R.id.container) as ProfilePageFragment).requireView()
        val text = { id: Int -> profile.findViewById<TextView>(id).text.toString() }
        assertEquals("Dana Reyes", text(R.id.tv_profilePage_name))
        assertEquals("Role: user", text(R.id.tv_profilePage_role))
        assertEquals("Acme Field Services", text(R.id.tv_profilePage_profileOrg))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.linearLayout_profilePage_Switch).visibility)
        // Each of the two image views has to hold a BitmapDrawable; any other drawable type keeps
        // the wait going.
        sdk.waitFor("the avatar and the logo") {
            listOf(R.id.iv_profilePage_image, R.id.ivMyGuideLogo).all { profile.findViewById<ImageView>(it).drawable is BitmapDrawable }
        }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.logo_progressbar).visibility)

        profile.findViewById<View>(R.id.iv_profilePage_logoutLabel).performClick()
        // The latest AlertDialog recorded by Robolectric is the logout confirmation; its message
        // is checked before the positive button is pressed.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(home.getString(R.string.player_logout_confirmation), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The later assertions on the server and the session run only after the activity is
        // finishing.
        sdk.waitFor("the sign-out") { home.isFinishing }
        assertTrue("POST /v3/user/signout" in sdk.server.requests)
        assertFalse(sdk.server.isAccessTokenActive(token))
        assertFalse(session.isPlayerMode)
        assertFalse(session.isRoleAllowed)
        assertEquals(IPSDKPlayerHomeActivity::class.java.name, shadowOf(sdk.app).nextStartedActivity.component!!.className)
    }
}
