/*
 * Hosts a single tour screen. On creation it makes the window transparent and full-size and
 * installs the toolbar as the action bar with a back arrow. When the starting intent carries
 * "tour_id" and "tour_title", it places a ShowMeFragment built from them in the container view.
 * The back arrow finishes the activity, and toggleActionBar lets other code show or hide the bar.
 * findCachedView remembers view lookups until clearViewCache empties the map, and the companion
 * helpers read the default display's size in pixels from any Context.
 */
package org.zenvenix.player.feature.details.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.slideshow.ShowMeFragment
import org.zenvenix.player.R
import org.zenvenix.player.util.AppSessionManager

class PlayerGuideDetailActivity : AppCompatActivity() {

    /**
     * Maps view ids to views found by findCachedView; only non-null lookups are stored, so a
     * missing id is searched again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    private var actionBar: ActionBar? = null

    var context: Context? = null

    private var sessionManager: AppSessionManager? = null
    var toolbar: Toolbar? = null

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun showFragment(fragment: Fragment, tag: String) {
        // replace removes whatever fragment already sits in R.id.container before adding this one,
        // so the container holds one fragment at a time; the tag lets it be found by name later.
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.container, fragment, tag)
        ft.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this@PlayerGuideDetailActivity

        resources.displayMetrics

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.ipsdk_activity_guide_detail)

        // Stretches the window to match its parent in both width and height.
        this.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        toolbar = this.findViewById(R.id.toolbar)
        // The toolbar must be installed before supportActionBar is read on the next line, so that
        // the stored action bar is the toolbar's.
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ipsdk_ic_back_arrow)

        sessionManager = AppSessionManager(this)

        // The title is applied whenever tour_id is present, but the fragment is added only when
        // both extras are non-null strings; a missing title leaves the container empty.
        if (intent != null && intent.hasExtra("tour_id")) {
            val tourId = intent.getStringExtra("tour_id")
            val tourTitle = intent.getStringExtra("tour_title")
            actionBar?.title = tourTitle
            if (tourId != null && tourTitle != null) {
                val fragment = ShowMeFragment(tourId, tourTitle)
                // The fragment's class name serves as its tag.
                showFragment(fragment, ShowMeFragment::class.java.name)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }


    /**
     * Hides the bar when it exists and is showing; otherwise it calls show, which does nothing
     * when there is no action bar.
     */
    fun toggleActionBar() {
        val ab = actionBar
        if (ab != null && ab.isShowing) {
            ab.hide()
        } else {
            actionBar?.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // android.R.id.home is the back arrow enabled in onCreate.
            item.getItemId() == android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    fun findCachedView(id: Int): View? {
        // For example, the first call with R.id.toolbar runs findViewById and stores the result,
        // and a second call returns the stored view without searching.
        return viewCache[id] ?: findViewById<View?>(id)?.also { viewCache[id] = it }
    }

    companion object {

        /**
         * Both helpers read the default display's metrics, so the sizes are in pixels.
         */
        fun getScreenWidth(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

        fun getScreenHeight(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }
    }
}
