/*
 * Gives BubbleView the inline-step behaviour. The builder maps focusable, cancelable and
 * outsideTouchable onto the bubble's close flags and wires the next button. show() attaches the
 * tooltip without animation and with no margin. Every closing path, whether a touch or the next
 * button, ends in hide(), the only place the listener is called.
 */
package org.zenvenix.player.util.popuptooltip

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * The player's inline-step bubble (see BubbleView), built with Builder and shown with show().
 * hide() removes it and tells the OnHideListener once; removing it from its container directly
 * (as the player does when it re-shows or tears down) tells nobody.
 */
class Tooltip private constructor(
    context: Context,
    anchor: View,
    orientation: Int,
    content: View,
    decoration: Decoration,
    withArrow: Boolean
) : BubbleView(context, anchor, orientation, content, decoration.arrowWidth, decoration.arrowHeight,
    decoration.color, withArrow, 0) {

    interface OnHideListener {
        fun onHide()
    }

    /** Arrow width and height in px and the bubble's colour. */
    class Decoration(val arrowWidth: Int, val arrowHeight: Int, val color: Int)

    /**
     * Taken from the builder in show(); null means hiding tells nobody.
     */
    private var onHideListener: OnHideListener? = null
    /**
     * Set by the first hide() and never cleared, so later calls, such as a next-button tap after
     * an outside tap, neither remove the tooltip again nor call the listener twice.
     */
    private var hidden = false

    fun hide() {
        if (hidden) return
        hidden = true
        (parent as? ViewGroup)?.removeView(this)
        onHideListener?.onHide()
    }

    override fun close() = hide()

    /**
     * anchor's orientation is a BubbleView position code. focusable: the anchor keeps taking input
     * (an EditText, a WebView) while the tooltip shows; otherwise a tap on the anchor hides it.
     * cancelable: a tap on the bubble hides it. outsideTouchable: a tap outside hides it. The
     * close button keeps the caller's own click listener; the next button hides the tooltip.
     */
    class Builder(private val context: Context) {
        private var anchor: View? = null
        private var orientation = BOTTOM
        private var content: View? = null
        private var container: ViewGroup? = null
        private var nextButton: View? = null
        // Unlike the smart tip, there is no arrow unless one is asked for.
        private var withArrow = false
        private var focusable = false
        private var cancelable = false
        private var outsideTouchable = false
        private var onHideListener: OnHideListener? = null
        private var decoration = Decoration(35, 30, DEFAULT_COLOR)

        fun anchor(view: View, orientation: Int) = apply { anchor = view; this.orientation = orientation }
        fun content(view: View) = apply { content = view }
        fun container(group: ViewGroup) = apply { container = group }
        fun nextButton(view: View?) = apply { nextButton = view }
        // Returns the builder unchanged and keeps no reference to the view.
        fun closeButton(view: View?) = this
        fun withArrow(show: Boolean) = apply { withArrow = show }
        fun focusable(focusable: Boolean) = apply { this.focusable = focusable }
        fun cancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun outsideTouchable(touchable: Boolean) = apply { outsideTouchable = touchable }
        fun onHideListener(listener: OnHideListener) = apply { onHideListener = listener }
        fun decoration(decoration: Decoration) = apply { this.decoration = decoration }

        /** Adds the tooltip to the container; null when the anchor, content or container is missing. */
        fun show(): Tooltip? {
            val anchor = anchor ?: return null
            val content = content ?: return null
            val container = container ?: return null
            // Each show() makes a new tooltip; the builder can be shown again, and the next button
            // then hides only the newest one.
            val tooltip = Tooltip(context, anchor, orientation, content, decoration, withArrow)
            tooltip.onHideListener = onHideListener
            // A tap on a non-focusable anchor still reaches the anchor; the tooltip hides in a
            // later step.
            tooltip.closeOnAnchorTouch = !focusable
            tooltip.closeOnBubbleTouch = cancelable
            tooltip.closeOnOutsideTouch = outsideTouchable
            // This replaces any click listener the next button already had.
            nextButton?.setOnClickListener { tooltip.hide() }
            tooltip.attachTo(container, false)
            return tooltip
        }
    }
}
