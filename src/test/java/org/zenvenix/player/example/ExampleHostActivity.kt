// Example host of the SDK (stands in for a host app, for the example run and the tests): an AppCompat activity
// that starts the SDK in onCreate as a host app does, and a second screen. Their views carry the ids that the
// server stand-in's data (stubs/server/data/data.json) targets; tour_url there names these two classes.
package org.zenvenix.player.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import org.zenvenix.player.PlayerSDK

class ExampleHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The AppCompat theme is set before super.onCreate so that AppCompat's window decor is
        // built with it.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        setContentView(screen(this, 7001, "Work orders",
            AppCompatButton(this).apply { id = 7002; text = "Create order" },
            AppCompatEditText(this).apply { id = 7003; hint = "Customer name" },
            AppCompatButton(this).apply {
                id = 7004; text = "Open schedule"
                // The tests click this button to reach the second screen.
                setOnClickListener { startActivity(Intent(this@ExampleHostActivity, ExampleScheduleActivity::class.java)) }
            }))
        // The keys come from the host's configuration; extras let a test start it with other keys or with SSO.
        val ssoToken = intent.getStringExtra(EXTRA_SSO_TOKEN)
        // A non-null SSO token selects the SSO start, passing the team URL even if that is null.
        // Otherwise each missing key extra falls back to the constant, while an extra set to "" is
        // passed as it is; the empty-key test relies on that.
        if (ssoToken != null) PlayerSDK.initializePlayerSDKSSO(this, ssoToken, intent.getStringExtra(EXTRA_TEAM_URL))
        else PlayerSDK.initializePlayerSDK(this, intent.getStringExtra(EXTRA_ORG_KEY) ?: ORG_KEY,
            intent.getStringExtra(EXTRA_SECRET_KEY) ?: SECRET_KEY)
    }

    companion object {
        /** The first organization of stubs/server/data/data.json. */
        const val ORG_KEY = "acme-org-7f3a2c"
        const val SECRET_KEY = "acme-secret-91c2d8"
        /**
         * Names of the intent extras onCreate reads.
         */
        const val EXTRA_ORG_KEY = "org_key"
        const val EXTRA_SECRET_KEY = "secret_key"
        const val EXTRA_SSO_TOKEN = "sso_token"
        const val EXTRA_TEAM_URL = "team_url"

        /** A title (id titleId) above the given views, in a vertical layout. */
        fun screen(activity: Activity, titleId: Int, title: String, vararg views: View): View =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(AppCompatTextView(activity).apply { id = titleId; text = title })
                views.forEach { addView(it) }
            }
    }
}

/** The host's second screen: the schedule, where the data's smart tips and notification guide play. */
class ExampleScheduleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        // The schedule screen uses ids 7101 to 7103, apart from the first screen's 7001 to 7004.
        setContentView(ExampleHostActivity.screen(this, 7101, "Shift schedule",
            AppCompatButton(this).apply { id = 7102; text = "Save shift" },
            AppCompatButton(this).apply { id = 7103; text = "Delete shift" }))
    }
}
