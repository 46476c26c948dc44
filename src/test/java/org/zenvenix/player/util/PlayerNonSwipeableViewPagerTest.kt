/*
 * Checks that PlayerNonSwipeableViewPager ignores finger swipes while paging is disabled yet still
 * moves when setCurrentItem is called, and that the same swipe pages once paging is enabled again.
 */
package org.zenvenix.player.util

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerNonSwipeableViewPagerTest {
    /**
     * Drags left from x = 900 to 100 in eight 100 px steps over 100 ms at y = 500, then idles the
     * looper so any settling scroll finishes.
     */
    private fun swipeLeft(pager: View) {
        val start = SystemClock.uptimeMillis()
        var x = 900f
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 500f, 0))
        for (i in 1..8) {
            x -= 100f
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, 500f, 0))
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, x, 500f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun swipesDoNothingWhilePagingIsOffButSetCurrentItemStillPages() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val pager = PlayerNonSwipeableViewPager(activity, null)
        // Two empty pages; instantiateItem returns the page view itself, hence the identity check.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 2
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                View(activity).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        activity.setContentView(pager)
        // A 1000 px width gives the pages their size, so the 800 px drag covers most of a page.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1000, 1000)

        pager.setPagingEnabled(false)
        swipeLeft(pager)
        assertEquals(0, pager.currentItem)
        // Paging from code ignores the flag.
        pager.currentItem = 1
        assertEquals(1, pager.currentItem)

        pager.currentItem = 0
        pager.setPagingEnabled(true)
        swipeLeft(pager)
        assertEquals(1, pager.currentItem)
    }
}
