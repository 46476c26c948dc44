/*
 * Checks which tours the guide list keeps for a screen: tours of the current application that
 * belong to the screen the list was opened from. Tour 505 is given another app_name, so the
 * schedule screen lists only 503. Clearing the cached organization response makes the next home
 * screen refetch, and both schedule tours return. A screen with no tours shows the empty state and
 * hides the list and the filter.
 */
package org.zenvenix.player.feature.playerGuideList.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.R
import org.zenvenix.player.example.ExampleHostActivity
import org.zenvenix.player.example.ExampleScheduleActivity
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class GuideListFilterTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun listKeepsThisScreensToursOfThisAppWithoutSmartTipsAndEmptyScreensShowTheEmptyState() {
        val host = sdk.startLoggedIn()
        val session = AppSessionManager(host)
        // onEach returns the same list after the edit, and setTours stores it.
        session.setTours(session.tours.onEach { if (it.tour_id == "505") it.app_name = "com.other.app" })
        // View 7004 on the host starts ExampleScheduleActivity, which is built from the recorded
        // intent.
        host.findViewById<View>(7004).performClick()
        val schedule = Robolectric.buildActivity(ExampleScheduleActivity::class.java,
            shadowOf(sdk.app).nextStartedActivity).setup().get()
        sdk.waitFor("the schedule's launcher") { sdk.launcher(schedule) != null }
        val home = sdk.openHome(schedule)
        sdk.waitFor("the guide list") { sdk.titles(home).isNotEmpty() }
        assertEquals(listOf("Plan a shift"), sdk.titles(home))

        // With the cached response cleared, the next home screen refetches, and 505's server copy
        // replaces the relabeled one.
        session.setOrgJsonResponse(null)
        val home2 = sdk.openHome(schedule)
        sdk.waitFor("the refetched list") { sdk.titles(home2).size == 2 }
        assertEquals(listOf("What's new in scheduling", "Plan a shift"), sdk.titles(home2))

        val bare = Robolectric.buildActivity(NoToursActivity::class.java).setup().get()
        sdk.waitFor("the launcher") { sdk.launcher(bare) != null }
        val bareHome = sdk.openHome(bare)
        // No condition marks an empty list as ready, so the test idles 500 ms instead.
        sdk.idle(500)
        assertEquals(View.VISIBLE, bareHome.findViewById<View>(R.id.cl_emptyContainer_rootView).visibility)
        assertEquals(View.GONE, bareHome.findViewById<View>(R.id.rv_guide_list).visibility)
        assertEquals(View.GONE, bareHome.findViewById<View>(R.id.cl_filterView).visibility)
        assertEquals(bareHome.getString(R.string.no_guide_available),
            bareHome.findViewById<TextView>(R.id.tv_emptyContainer_title).text.toString())
    }
}

/**
 * Hosts one screen built by ExampleHostActivity.screen with id 7201 and title "Settings"; the
 * AppCompat theme is set before super.onCreate so that AppCompatActivity starts with it.
 */
class NoToursActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        setContentView(ExampleHostActivity.screen(this, 7201, "Settings"))
    }
}
