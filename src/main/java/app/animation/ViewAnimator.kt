/*
 * Builds single-property animators for a view: a fade, a vertical or horizontal scale around a
 * pivot, and a circular reveal. Each factory takes its duration as an Int in milliseconds and
 * widens it to Long. Each returns the animator unstarted, so the caller starts it or adds it to a
 * set.
 */
package app.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.view.View
import android.view.ViewAnimationUtils

object ViewAnimator {
    @JvmStatic
    fun alphaAnimator(view: View, from: Float, to: Float, duration: Int): Animator {
        val alpha = ObjectAnimator.ofFloat(view, "alpha", from, to)
        alpha.duration = duration.toLong()
        return alpha
    }

    @JvmStatic
    fun scaleYAnimator(view: View, pivotX: Int, pivotY: Int, from: Float, to: Float, duration: Int): Animator {
        // The pivot is written to the view when the animator is built, not when it starts, so it
        // also moves the origin of any other scale or rotation already on the view.
        view.pivotX = pivotX.toFloat()
        view.pivotY = pivotY.toFloat()
        val scale = ObjectAnimator.ofFloat(view, "scaleY", from, to)
        scale.duration = duration.toLong()
        return scale
    }

    @JvmStatic
    fun scaleXAnimator(view: View, pivotX: Int, pivotY: Int, from: Float, to: Float, duration: Int): Animator {
        view.pivotX = pivotX.toFloat()
        view.pivotY = pivotY.toFloat()
        val scale = ObjectAnimator.ofFloat(view, "scaleX", from, to)
        scale.duration = duration.toLong()
        return scale
    }

    /**
     * Needs API 21, as createCircularReveal does; the annotation only quiets lint, so callers must
     * check the platform version before calling.
     */
    @JvmStatic
    @TargetApi(21)
    fun circularRevealAnimator(
        view: View,
        cx: Int,
        cy: Int,
        startRadius: Int,
        endRadius: Int,
        duration: Int
    ): Animator {
        val animator = ViewAnimationUtils.createCircularReveal(
            view,
            cx,
            cy,
            startRadius.toFloat(),
            endRadius.toFloat()
        )
        animator.duration = duration.toLong()
        return animator
    }
}
