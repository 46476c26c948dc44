/*
 * Checks TourAdapter's sort filters by binding every position and reading back the titles. Three
 * tours are built from JSON with Gson and given to initialize with a click listener that does
 * nothing. Each filter's string resource is then applied, or null, and the bound order is compared
 * with the expected one.
 */
package app.tour.adapter

import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import androidx.appcompat.R as AppCompatR
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.Tour

@RunWith(RobolectricTestRunner::class)
class TourAdapterTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), AppCompatR.style.Theme_AppCompat_Light)

    /**
     * Only tour_id, tour_title and tour_type are set; the other fields keep whatever Gson leaves
     * for absent keys.
     */
    private fun tour(id: String, title: String): Tour =
        Gson().fromJson("""{"tour_id":"$id","tour_title":"$title","tour_type":"guide"}""", Tour::class.java)

    /**
     * Makes a fresh holder per position with view type 0 under a detached FrameLayout, so every
     * position is bound, not just those a RecyclerView would lay out.
     */
    private fun TourAdapter.titles(): List<String> {
        val parent = FrameLayout(context)
        return (0 until itemCount).map { position ->
            val holder = createViewHolder(parent, 0)
            bindViewHolder(holder, position)
            holder.titleView.text.toString()
        }
    }

    @Test
    fun filterSortsTitlesIgnoringCaseAndTourIdsNewestOrOldestFirst() {
        val adapter = TourAdapter()
        adapter.initialize(context, listOf(tour("507", "Beta"), tour("519", "alpha"), tour("512", "Gamma")),
            object : TourAdapter.TourClickListener {
                override fun onShowMe(tour: Tour) {}
                override fun onGuideMe(tour: Tour) {}
            })
        val sorted = { filter: Int? ->
            adapter.applyFilter(filter?.let { context.getString(it) })
            adapter.titles()
        }
        // A to Z ignores case, giving alpha, Beta, Gamma. Recent orders tour ids 519, 512, 507
        // (alpha, Gamma, Beta), and older orders 507, 512, 519 (Beta, Gamma, alpha); no filter
        // gives the recent order.
        assertEquals(listOf("alpha", "Beta", "Gamma"), sorted(R.string.player_filter_atoz))
        assertEquals(listOf("alpha", "Gamma", "Beta"), sorted(R.string.player_filter_recent))
        assertEquals(listOf("Gamma", "Beta", "alpha"), sorted(R.string.player_filter_ztoa))
        assertEquals(listOf("Beta", "Gamma", "alpha"), sorted(R.string.player_filter_older))
        assertEquals(listOf("alpha", "Gamma", "Beta"), sorted(null))
    }
}
