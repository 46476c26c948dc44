/*
 * Gives BubbleView the smart-tip behaviour. The builder collects the anchor, content, root and
 * options, and build() creates the bubble, sets its touch flags and attaches it at once. Every
 * closing touch goes to dismiss(). Touching the anchor or the bubble itself never dismisses; only
 * an outside touch does, and by default it does.
 */
package org.zenvenix.player.util.popuptooltip

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * The smart-tip bubble (see BubbleView), built and attached with Builder.build(). dismiss()
 * removes it and detaches the content view, which its owner shows again in a later bubble.
 */
class IPSDKSmartTipView private constructor(
    context: Context,
    anchor: View,
    position: Int,
    content: View,
    arrowConfig: ArrowConfig,
    showArrow: Boolean,
    margin: Int
) : BubbleView(context, anchor, position, content, arrowConfig.width, arrowConfig.height,
    arrowConfig.color, showArrow, margin) {

    /** Arrow width and height in px and the bubble's colour. */
    class ArrowConfig(val width: Int, val height: Int, val color: Int)

    /**
     * The content is detached before the bubble so that its owner can add it elsewhere; both
     * removals skip a view that has no parent, so a second call does nothing.
     */
    fun dismiss() {
        (content.parent as? ViewGroup)?.removeView(content)
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun close() = dismiss()

    /**
     * anchorView's position is a BubbleView position code; margin is the gap in px between the
     * anchor and the arrow. modal: touches outside both the bubble and the anchor are swallowed.
     * transparentOverlay(false) dims the screen behind the bubble.
     */
    class Builder(private val context: Context) {
        private var anchor: View? = null
        private var position = BOTTOM
        private var content: View? = null
        private var root: ViewGroup? = null
        // Outside taps dismiss unless this is turned off; the anchor-touch and bubble-touch flags
        // are never set here, so they stay false.
        private var dismissOnOutsideTouch = true
        private var showArrow = true
        private var margin = 0
        private var animated = false
        private var modal = false
        private var transparentOverlay = true
        // The default arrow is 35 px wide and 30 px tall, in the shared default colour.
        private var arrowConfig = ArrowConfig(35, 30, DEFAULT_COLOR)

        fun anchorView(view: View, position: Int) = apply { anchor = view; this.position = position }
        fun contentView(view: View) = apply { content = view }
        fun rootView(group: ViewGroup) = apply { root = group }
        fun dismissOnOutsideTouch(dismiss: Boolean) = apply { dismissOnOutsideTouch = dismiss }
        fun showArrow(show: Boolean) = apply { showArrow = show }
        fun margin(px: Int) = apply { margin = px }
        fun animated(animated: Boolean) = apply { this.animated = animated }
        fun modal(modal: Boolean) = apply { this.modal = modal }
        fun transparentOverlay(transparent: Boolean) = apply { transparentOverlay = transparent }
        fun arrowConfig(config: ArrowConfig) = apply { arrowConfig = config }

        /** Attaches the bubble to the root view; null when the anchor, content or root is missing. */
        fun build(): IPSDKSmartTipView? {
            val anchor = anchor ?: return null
            val content = content ?: return null
            val root = root ?: return null
            val tip = IPSDKSmartTipView(context, anchor, position, content, arrowConfig, showArrow, margin)
            tip.closeOnOutsideTouch = dismissOnOutsideTouch
            tip.modal = modal
            // The tint covers the whole root, since the layer matches the root's size.
            if (!transparentOverlay) tip.setBackgroundColor(0x66000000)
            // The builder keeps no reference to the tip; each build() makes and attaches a new
            // bubble, so calling it twice shows two.
            tip.attachTo(root, animated)
            return tip
        }
    }
}
