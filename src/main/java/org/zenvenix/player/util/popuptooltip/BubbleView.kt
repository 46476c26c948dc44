/*
 * Builds and runs one floating bubble for its subclasses. The constructor puts the arrow and the
 * rounded body into one row or column. attachTo adds the whole layer to a container, and once the
 * layer is in a window a pre-draw listener moves that group beside the anchor before every frame
 * until it is detached. Builders set the close and modal flags before attachTo, the touch handling
 * reads them on each press, and subclasses decide through close() what ending the bubble means.
 */
package org.zenvenix.player.util.popuptooltip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The bubble behind both Tooltip (the player's inline steps) and IPSDKSmartTipView (smart tips).
 *
 * It is a transparent layer the size of its container, added to the container as a direct child,
 * holding a rounded body (a LinearLayout, the content's direct parent) and an arrow that points at
 * the anchor. Position codes: 0 left of the anchor, 1 above it, 2 right of it, 3 below it; any
 * other value centres the bubble over the anchor, without an arrow. The bubble follows the anchor
 * on every frame while attached, and stays inside the container across the arrow's axis.
 *
 * A touch on the anchor goes through to the anchor; a touch elsewhere outside the bubble goes
 * through as well unless the bubble is modal.
 */
open class BubbleView internal constructor(
    context: Context,
    private val anchor: View,
    private val position: Int,
    val content: View,
    arrowWidth: Int,
    arrowHeight: Int,
    color: Int,
    showArrow: Boolean,
    private val margin: Int
) : FrameLayout(context) {

    /**
     * All four flags start false, so no touch closes the bubble and touches outside it reach the
     * views below.
     */
    internal var closeOnAnchorTouch = false
    internal var closeOnOutsideTouch = false
    internal var closeOnBubbleTouch = false
    internal var modal = false

    private val body = LinearLayout(context)
    private val arrow = ArrowView(context, position, color)
    /**
     * The arrow-and-body group; place() moves it, and only touches inside it reach the content.
     */
    private val bubble = LinearLayout(context)
    /**
     * Returning true lets each frame go on drawing after the bubble has been moved.
     */
    private val tracker = ViewTreeObserver.OnPreDrawListener {
        place()
        true
    }

    init {
        val sideways = position == LEFT || position == RIGHT
        body.orientation = LinearLayout.VERTICAL
        body.background = GradientDrawable().apply {
            setColor(color)
            cornerRadius = 8 * resources.displayMetrics.density
        }
        // The content is reused by its owner from one bubble to the next.
        (content.parent as? ViewGroup)?.removeView(content)
        if (content.layoutParams == null) {
            content.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
        body.addView(content)

        bubble.orientation = if (sideways) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // The arrow's width always runs along the body's edge: with the default 35 by 30, a top or
        // bottom arrow is 35 wide and 30 tall, and a left or right one is 30 wide and 35 tall.
        val arrowParams = if (sideways) LinearLayout.LayoutParams(arrowHeight, arrowWidth)
        else LinearLayout.LayoutParams(arrowWidth, arrowHeight)
        val bodyParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // The arrow sits on the side facing the anchor.
        if (position == RIGHT || position == BOTTOM) {
            bubble.addView(arrow, arrowParams)
            bubble.addView(body, bodyParams)
        } else {
            bubble.addView(body, bodyParams)
            bubble.addView(arrow, arrowParams)
        }
        // GONE takes no space, so a hidden arrow, which includes any position code outside 0..3,
        // leaves only the body.
        arrow.visibility = if (showArrow && position in LEFT..BOTTOM) View.VISIBLE else View.GONE
        // Because it is clickable, the bubble consumes taps inside it even when they do not close
        // it, so those taps never reach views behind it.
        bubble.isClickable = true
        bubble.setOnClickListener {
            if (closeOnBubbleTouch) close()
        }
        addView(bubble, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * What a touch that ends the bubble does: Tooltip hides (telling its listener), IPSDKSmartTipView
     * dismisses.
     */
    protected open fun close() {
        (parent as? ViewGroup)?.removeView(this)
    }

    internal fun attachTo(container: ViewGroup, animated: Boolean) {
        if (animated) {
            bubble.alpha = 0f
            bubble.animate().alpha(1f).setDuration(250)
        }
        container.addView(this, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(tracker)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(tracker)
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the press decides. Returning false for it hands the whole gesture to the views
        // below; returning true for a modal bubble swallows the gesture.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !isOver(bubble, ev)) {
            // Closing is posted: the container is still dispatching this touch to its children.
            if (anchor.isAttachedToWindow && isOver(anchor, ev)) {
                if (closeOnAnchorTouch) post { close() }
                return false
            }
            if (closeOnOutsideTouch) post { close() }
            return modal
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isOver(view: View, ev: MotionEvent): Boolean {
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        // Bounds are half-open, in screen pixels: a 50 by 40 view at (100, 200) covers x from 100
        // up to but not including 150, and y from 200 up to but not including 240.
        return ev.rawX >= at[0] && ev.rawX < at[0] + view.width && ev.rawY >= at[1] && ev.rawY < at[1] + view.height
    }

    // Places the bubble beside the anchor, in this layer's coordinates, and turns the arrow to the
    // anchor's centre.
    private fun place() {
        // Before the first layout the bubble has width 0 and nothing to place by, so the next
        // frame tries again; a detached anchor leaves the bubble where it was.
        if (!anchor.isAttachedToWindow || bubble.width == 0) return
        val anchorAt = IntArray(2)
        anchor.getLocationOnScreen(anchorAt)
        val ownAt = IntArray(2)
        getLocationOnScreen(ownAt)
        val left = anchorAt[0] - ownAt[0]
        val top = anchorAt[1] - ownAt[1]
        val centerX = left + anchor.width / 2
        val centerY = top + anchor.height / 2
        val w = bubble.width
        val h = bubble.height
        // Placing starts centred on the anchor and then moves only the position's axis. An anchor
        // at (100, 300) sized 80 by 40, a 200 by 100 bubble, margin 10 and BOTTOM give x 40 and y
        // 350.
        var x = centerX - w / 2
        var y = centerY - h / 2
        when (position) {
            LEFT -> x = left - w - margin
            TOP -> y = top - h - margin
            RIGHT -> x = left + anchor.width + margin
            BOTTOM -> y = top + anchor.height + margin
        }
        if (position == LEFT || position == RIGHT) {
            // maxOf keeps coerceIn's bounds in order, because coerceIn throws when the minimum
            // exceeds the maximum, as it would for a bubble taller than this layer; such a bubble
            // is pinned to 0.
            y = y.coerceIn(0, maxOf(0, height - h))
            arrow.translationY = (centerY - y - arrow.height / 2).coerceIn(0, maxOf(0, h - arrow.height)).toFloat()
        } else {
            x = x.coerceIn(0, maxOf(0, width - w))
            // The arrow slides along the body to face the anchor's centre without leaving the
            // body: in the example above, 140 - 40 - 17 gives 83 for a 35 px arrow.
            arrow.translationX = (centerX - x - arrow.width / 2).coerceIn(0, maxOf(0, w - arrow.width)).toFloat()
        }
        bubble.x = x.toFloat()
        bubble.y = y.toFloat()
    }

    // A triangle whose tip points from the bubble towards the anchor.
    private class ArrowView(context: Context, private val position: Int, color: Int) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            path.reset()
            when (position) {
                // Each triangle has its base on the body's side and its tip at the middle of the
                // far edge; the else branch is the BOTTOM shape, pointing up.
                LEFT -> { path.moveTo(0f, 0f); path.lineTo(w, h / 2); path.lineTo(0f, h) }
                TOP -> { path.moveTo(0f, 0f); path.lineTo(w / 2, h); path.lineTo(w, 0f) }
                RIGHT -> { path.moveTo(w, 0f); path.lineTo(0f, h / 2); path.lineTo(w, h) }
                else -> { path.moveTo(0f, h); path.lineTo(w / 2, 0f); path.lineTo(w, h) }
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    companion object {
        const val LEFT = 0
        const val TOP = 1
        const val RIGHT = 2
        const val BOTTOM = 3
        internal const val DEFAULT_COLOR = Color.WHITE
    }
}
