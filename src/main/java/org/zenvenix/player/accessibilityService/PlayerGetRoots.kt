/*
 * Lists every window root view of the process and keeps those that belong to one activity. A root
 * belongs to it when its context unwraps to the activity or its window token matches one of the
 * activity's tokens. The activity's own decor view and detached views are dropped. Among the rest,
 * in the order windowViews returns them, the last one shown is flagged active; every other Root is
 * inactive.
 */
package org.zenvenix.player.accessibilityService

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inspector.WindowInspector

/**
 * The window roots an activity shows besides its own decor view: its dialogs (bottom sheets
 * included) and popups. The front one, the last of them added that is shown, is the active root,
 * so a step's target inside a host dialog is searched there.
 */
object PlayerGetRoots {

    /**
     * Records whether the view was the front root when getRoots ran; the flag does not change
     * afterwards.
     */
    class Root(private val root: View, private val active: Boolean) {
        fun getRoot(): View = root
        fun isRootActive(): Boolean = active
    }

    fun getRoots(activity: Activity): List<Root> {
        val decor = activity.window?.peekDecorView()
        // Dialogs carry the activity's token, popups the token of the activity's window.
        val tokens = listOfNotNull(activity.window?.attributes?.token, decor?.applicationWindowToken)
        val views = windowViews().filter {
            it !== decor && it.isAttachedToWindow && (ownerOf(it.context) === activity ||
                (it.layoutParams as? WindowManager.LayoutParams)?.token in tokens)
        }
        // Example: with roots [dialog, popup] and the popup hidden, the dialog is front. When none
        // is shown, no Root is active.
        val front = views.lastOrNull { it.isShown }
        return views.map { Root(it, it === front) }
    }

    // Every window root of the process, oldest first.
    private fun windowViews(): List<View> {
        // From Q on, the public inspector API lists the roots. Older releases read
        // WindowManagerGlobal's mViews by reflection, and any failure there yields an empty list,
        // so getRoots returns no roots.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return WindowInspector.getGlobalWindowViews()
        }
        return try {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            val field = global.getDeclaredField("mViews")
            field.isAccessible = true
            (field.get(instance) as List<*>).filterIsInstance<View>()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Walks the ContextWrapper chain, so a dialog whose context wraps the activity, such as a
     * themed wrapper, still resolves to it. A context that never reaches an Activity gives null.
     */
    private fun ownerOf(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
