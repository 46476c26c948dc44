/*
 * Drives the home screen's guide list: log in through SdkHost, open home from the launcher, then
 * search and use the filter sheet, reading the visible row titles after each step. Search applies
 * only after a delay on the main looper's clock, so each query is followed by sdk.idle before
 * titles are read. The sorting checks rely on the two tours the test data serves, in their default
 * order.
 */
package org.zenvenix.player.feature.playerGuideList.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.player.guide.filter.FilterBottomSheetFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.R
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class GuideSearchTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    /**
     * Forces a measure and layout at 1000×2000 px so the RecyclerView binds rows for its current
     * data before they are read; only attached rows, those that fit, are returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun searchWaitsASecondMatchesTitlesIgnoringCaseAndTheFilterSheetSortsAndClears() {
        val host = sdk.startLoggedIn()
        val home = sdk.openHome(host)
        val list = home.findViewById<RecyclerView>(R.id.rv_guide_list)
        val titles = { rows(list).map { it.findViewById<TextView>(R.id.tvTourTitle).text.toString() } }
        sdk.waitFor("the guide list") { titles().size == 2 }
        val search = home.findViewById<SearchView>(R.id.et_guideListPage_searchView)

        search.setQuery("CREATE", false)
        // At 900 ms after typing both rows remain and by 1100 ms only the match is left, so the
        // delay lies between the two; the upper-case query matching "Create a work order" shows
        // case is ignored.
        sdk.idle(900)
        assertEquals(2, titles().size)
        sdk.idle(200)
        assertEquals(listOf("Create a work order"), titles())

        search.setQuery("no such guide", false)
        sdk.idle(1100)
        // With no match the empty view shows the search-specific message while the filter bar
        // stays visible.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cl_emptyContainer_rootView).visibility)
        assertEquals(home.getString(R.string.player_no_guides_available_search),
            home.findViewById<TextView>(R.id.tv_emptyContainer_title).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cl_filterView).visibility)

        search.setQuery("", false)
        sdk.idle(1100)
        assertEquals(listOf("Welcome to work orders", "Create a work order"), titles())

        // Opens the filter sheet, taps the row labelled filter (none when filter is null, since
        // firstOrNull then finds no row), then taps Done or Clear; last() takes the newest sheet
        // fragment.
        val sheet = { filter: String?, button: Int ->
            home.findViewById<View>(R.id.bt_filter).performClick()
            sdk.idle(100)
            val view = home.supportFragmentManager.fragments.filterIsInstance<FilterBottomSheetFragment>().last().requireView()
            rows(view.findViewById(R.id.rv_filterBottomSheet))
                .firstOrNull { it.findViewById<TextView>(R.id.tv_filterItem).text == filter }?.performClick()
            view.findViewById<View>(button).performClick()
            sdk.idle(100)
        }
        // A to Z swaps the default order, and Clear restores it.
        sheet(home.getString(R.string.player_filter_atoz), R.id.tv_doneFilter_bottomSheet)
        assertEquals(listOf("Create a work order", "Welcome to work orders"), titles())
        sheet(null, R.id.tv_clearFilter_bottomSheet)
        assertEquals(listOf("Welcome to work orders", "Create a work order"), titles())
    }
}
