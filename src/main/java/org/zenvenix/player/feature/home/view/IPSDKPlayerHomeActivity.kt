/*
 * Hosts the player's guide screens in a full-screen activity whose window background is
 * transparent, showing the guides fragment in the container view. On creation it starts a CDN
 * signature fetch for the stored user's organization and hides the support action bar. The toolbar
 * home button, system back and the close icon all act on the fragment back stack. With an empty
 * stack, back opens a confirmation dialog, and only its positive button clears the app session and
 * lets the default back handling close the activity. Companion helpers report the default
 * display's size in pixels.
 */
package org.zenvenix.player.feature.home.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.guide.fragment.BaseFragment
import org.zenvenix.player.R
import org.zenvenix.player.feature.cdnSignature.PlayerCDNSignatureRepository
import org.zenvenix.player.feature.playerGuideList.view.IPSDKPlayerGuidesFragmentPlayer
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication

class IPSDKPlayerHomeActivity : AppCompatActivity() {
    private var toolbar: Toolbar? = null
    private var actionBar: ActionBar? = null
    private var sessionManager: AppSessionManager? = null
    /**
     * Set to the activity itself in onCreate and passed to the keyboard and dialog helpers. It is
     * null before onCreate runs.
     */
    private var context: Context? = null

    /**
     * Reads and writes the same field that onCreate fills. Assigning it changes which toolbar
     * setTitleText and the home-button handler use.
     */
    var homeToolbar: Toolbar?
        get() = toolbar
        set(toolbar) {
            this.toolbar = toolbar
        }

    /**
     * Backed by the field that setupActionBar assigns from supportActionBar.
     */
    var homeActionBar: ActionBar?
        get() = actionBar
        set(actionBar) {
            this.actionBar = actionBar
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        val metrics = resources.displayMetrics
        // Clears the window's own background, so only what the inflated layout draws is visible.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.ipsdk_activity_home_dialog)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        sessionManager = AppSessionManager(this)
        val cdnSignatureRepository = PlayerCDNSignatureRepository(this)
        // The signature fetch starts only when a stored user exists; otherwise no request is made.
        sessionManager?.let {
            val user = sessionManager?.getUser()
            user?.let {
                cdnSignatureRepository.fetchCdnSignature(
                    user.organizationId
                )
            }
        }
        setupActionBar()
        window.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        handleIntent(intent)
        val fm = supportFragmentManager
        // After every back stack change, the fragment now in the container is told
        // onFragmentHidden if it is a BaseFragment.
        fm.addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener { refreshCurrentFragment(fm) })
        val ivClose = findViewById<View>(R.id.iv_close_sdk)
        ivClose.setOnClickListener { handleBackNavigation() }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Every call, from onCreate or onNewIntent, places a new guides fragment in the container,
     * tagged with its class name. The replace is committed without a back stack entry, so it adds
     * nothing that back can pop.
     */
    private fun handleIntent(intent: Intent) {
        val guidesFragment: IPSDKPlayerGuidesFragmentPlayer = IPSDKPlayerGuidesFragmentPlayer.newInstance()
        val selectedFragmentTag: String = IPSDKPlayerGuidesFragmentPlayer::class.java.name
        replaceFragment(guidesFragment, selectedFragmentTag)
    }

    private fun setupActionBar() {
        // The bar is hidden first, so the display options below only show once it is made visible
        // again.
        actionBar = supportActionBar
        assert(actionBar != null)
        if (actionBar != null) {
            actionBar!!.hide()
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setDisplayShowTitleEnabled(false)
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setDisplayShowHomeEnabled(true)
        }
    }

    fun setTitleText(title: String?) {
        // A null title becomes an empty string, and the span then covers 0..0. For "Guides", the
        // span covers 0..6.
        val titleText = title ?: ""
        val builder = SpannableString(titleText)
        builder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.ilsdk_primary_text_color)),
            0,
            builder.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The title view is looked up inside the current toolbar. If the toolbar or the view is
        // absent, the safe calls leave everything unchanged.
        val screenTitleText = toolbar?.findViewById<TextView>(R.id.tv_title)
        screenTitleText?.setVisibility(TextView.VISIBLE)
        screenTitleText?.setText(builder)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                val fragmentManager = supportFragmentManager
                // With entries on the stack, the keyboard is hidden and one fragment is popped.
                // With none, control goes to onBackPressed, which opens the exit dialog.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    hideKeyboard(context, toolbar)
                    fragmentManager.popBackStack()
                } else {
                    onBackPressed()
                }
            }

            else -> {}
        }
        // The super result is returned for every item, including home after it has been handled
        // above.
        return super.onOptionsItemSelected(item)
    }

    private fun hideKeyboard(context: Context?, view: View?) {
        CommonUtil.hideKeyboard(context, view)
    }

    override fun onBackPressed() {
        // Pops one fragment when possible; at the root it asks for confirmation instead of closing
        // right away.
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            supportFragmentManager.popBackStack()
        } else {
            showExitDialog()
        }
    }

    private fun refreshCurrentFragment(fm: FragmentManager) {
        val currentVisibleFrag: Fragment? = fm.findFragmentById(R.id.container)
        // Only BaseFragment instances are notified. Other fragments and an empty container are
        // ignored.
        if (currentVisibleFrag is BaseFragment) {
            currentVisibleFrag.onFragmentHidden()
        }
    }

    private fun handleBackNavigation() {
        val fragmentManager = supportFragmentManager
        // Unlike back, the close icon finishes the whole activity when fragments are stacked, and
        // asks for confirmation only at the root.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            finish()
        } else {
            showExitDialog()
        }
    }

    private fun showExitDialog() {
        val exitDialogTitle = getString(R.string.my_guide_label)
        CommonUtil.showConfirmationDialog(
            context,
            exitDialogTitle,
            getString(R.string.close_app_message),
            getString(R.string.ipsdk_yes),
            getString(R.string.ipsdk_no)
        ) { dialog: DialogInterface?, which: Int ->
            onExitConfirmed(
                this,
                dialog,
                which
            )
        }
    }

    // click handler for the exit dialog
    private fun onExitConfirmed(
        homeActivity: IPSDKPlayerHomeActivity,
        dialog: DialogInterface?,
        which: Int
    ) {
        // Any other button leaves the session and the activity as they are.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            //clear session data for MGPlayerApp
            MGPlayerApplication.clearSession()
            // Goes straight to the base class back handling. This class's own onBackPressed would
            // just reopen the dialog, because the back stack is empty here.
            homeActivity.callSuperBackPressed()
        }
    }

    /**
     * Lets the exit callback reach AppCompatActivity.onBackPressed directly, bypassing the
     * override above.
     */
    private fun callSuperBackPressed() {
        super.onBackPressed()
    }

    private fun replaceFragment(targetFragment: Fragment, className: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, targetFragment, className)
        transaction.commit()
    }

    fun onFragmentAdded(targetFragment: Fragment, className: String) {
    }

    /**
     * Adds the fragment on top of the current one rather than replacing it, and records a back
     * stack entry. Back, home and the back stack listener then act on it.
     */
    private fun addFragment(targetFragment: Fragment, className: String) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.container, targetFragment,className)
            .addToBackStack(targetFragment.getTag()).commit()
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onResume() {
        super.onResume()
    }

    companion object {
        /**
         * Reads the default display into fresh metrics on each call and returns its height in
         * pixels.
         */
        fun getScreenHeight(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            display.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

        /**
         * Same approach as getScreenHeight, but returns the width in pixels.
         */
        fun getScreenWidth(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            display.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }
    }
}
