/*
 * Keeps a ViewPager from reacting to touch while paging is disabled: both touch hooks then return
 * false, and the flag can change at any time.
 */
package org.zenvenix.player.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off. setCurrentItem still changes the page.
 */
class PlayerNonSwipeableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Short-circuiting skips ViewPager's own handling entirely while disabled, so a drag is
        // neither taken from the page's children nor moves the pager.
        return pagingEnabled && super.onInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled && super.onTouchEvent(event)
    }
}
