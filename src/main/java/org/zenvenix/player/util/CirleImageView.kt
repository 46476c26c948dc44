/*
 * Shows the image inside a circle: onSizeChanged rebuilds one cached path for each new size, and
 * onDraw clips the canvas to that path around the normal image drawing.
 */
package org.zenvenix.player.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView drawn as a circle: the content is clipped to the largest circle centred in the
 * view.
 */
class CirleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val clipPath = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val width = (w - paddingLeft - paddingRight).toFloat()
        val height = (h - paddingTop - paddingBottom).toFloat()
        // The centre is the middle of the padded area and the radius is half its shorter side, so
        // a 200 by 100 view without padding gives a circle of radius 50 at (100, 50).
        clipPath.addCircle(left + width / 2f, top + height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        // Restoring to the saved count lifts the clip again once the image is drawn.
        val saveCount = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(saveCount)
    }
}
