/*
 * Exercises the Tooltip builder on a bare activity: placement below and above an anchor, the close
 * and next buttons, taps on the anchor with focusable on and off, and when the hide listener runs.
 * Tooltips leave either through hide() or by direct removal from the container, which the listener
 * does not hear about.
 */
package org.zenvenix.player.util.popuptooltip

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TooltipTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val container = FrameLayout(activity)
    private val anchor = Button(activity)
    private var hides = 0
    private var closes = 0
    private lateinit var next: TextView
    private lateinit var close: ImageView

    init {
        // The anchor, 200×80 px with a 200 px top margin, sits in an inner frame so a tooltip has
        // room above and below it.
        container.addView(FrameLayout(activity).apply { addView(anchor, FrameLayout.LayoutParams(200, 80).apply { topMargin = 200 }) })
        activity.setContentView(container)
    }

    /**
     * Builds fresh next and close views each time so the fields refer to the latest tooltip.
     * Orientation 3 places the content below the anchor and 1 above it, as the asserts show;
     * idling lets posted layout run before measuring.
     */
    private fun show(orientation: Int, focusable: Boolean = false): Tooltip {
        next = TextView(activity)
        close = ImageView(activity).apply { setOnClickListener { closes++ } }
        val content = LinearLayout(activity).apply { addView(TextView(activity).apply { text = "Tap here" }); addView(next); addView(close) }
        val tooltip = Tooltip.Builder(activity).anchor(anchor, orientation).content(content).container(container)
            .nextButton(next).closeButton(close).withArrow(true).focusable(focusable).cancelable(false)
            .outsideTouchable(false).onHideListener(object : Tooltip.OnHideListener {
                override fun onHide() { hides++ }
            }).decoration(Tooltip.Decoration(35, 30, -1)).show()!!
        ShadowLooper.idleMainLooper()
        return tooltip
    }

    private fun top(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]

    /**
     * Sent through the decor view at 10 px inside the anchor, so the tap takes the window's normal
     * dispatch path.
     */
    private fun tapAnchor() {
        val at = IntArray(2).also { anchor.getLocationOnScreen(it) }
        val now = SystemClock.uptimeMillis()
        val root = activity.window.decorView
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10f, at[1] + 10f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 10f, at[1] + 10f, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun onlyHideTellsTheListenerAndOnlyOnce() {
        val below = show(3)
        assertSame(container, below.parent)
        assertTrue(top(below.content) >= top(anchor) + anchor.height)
        container.removeView(below)
        assertEquals(0, hides)

        val above = show(1)
        assertTrue(top(above.content) + above.content.height <= top(anchor))
        // The close view's own listener runs but the tooltip stays; after next and hide() it is
        // gone and the listener has run once.
        close.performClick()
        assertEquals(1, closes)
        assertSame(container, above.parent)
        next.performClick()
        above.hide()
        assertNull(above.parent)
        assertEquals(1, hides)

        // With focusable set, tapping the anchor leaves the tooltip up; without it, the tap hides
        // it and calls the listener.
        val onInput = show(3, focusable = true)
        tapAnchor()
        assertSame(container, onInput.parent)
        container.removeView(onInput)
        val onButton = show(3)
        tapAnchor()
        assertNull(onButton.parent)
        assertEquals(2, hides)
    }
}
