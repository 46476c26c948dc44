/*
 * Finds views in the current activity's hierarchy that match recorded event data (a text, content
 * description, resource id, activity and view class names), and also measures, captures and
 * inflates views and runs a foreground-service notification. findMatchingView is the main entry
 * point: it picks content-description or text matching, walks the tree through
 * collectMatchingViewGroups and collectMatchingView, then narrows the result by climbing to an
 * ancestor with the recorded id or class name, or by an id lookup filtered by on-screen
 * visibility. Visibility checks combine isShown, the global visible rect and the screen size plus
 * navigation bar height. The class keeps no state; the current activity and its roots are looked
 * up again on each call.
 */
package app.ui.player.views

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import org.zenvenix.player.R
import org.zenvenix.player.accessibilityService.PLayerEventData
import org.zenvenix.player.accessibilityService.PlayerGetRoots
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import timber.log.Timber

/**
 * Has no fields, so each method depends only on its arguments and on the activity found through
 * the application at call time.
 */
class PlayerViewUtils {


    /**
     * Walks a ViewGroup depth-first, adding matches to views. The key is content_desc when it is
     * non-empty, otherwise the first entry of textList; if both are empty it returns without
     * adding anything. With bit 2 set in type, the group itself is added when its
     * contentDescription equals the key. Leaf children are passed to collectMatchingView together
     * with their parent. With the default type 1, groups are never added, only leaves whose text
     * matches.
     */
    private fun collectMatchingViewGroups(group: ViewGroup, views: ArrayList<View>, data: PLayerEventData, type: Int = 1) {

        // Only the first recorded text is used; any later entries in textList are ignored.
        var text = if (data.textList.size > 0) data.textList[0] else ""
        val contentDesc = data.content_desc
        if (TextUtils.isEmpty(text) && contentDesc.isNullOrEmpty()) {
            return
        }

        if (!contentDesc.isNullOrEmpty()) {
            text = contentDesc
        } else {
            if (TextUtils.isEmpty(text)) {
                return
            }
        }
        // Infix and binds tighter than !=, so this tests bit 2 of type: types 2 and 3 pass, type 1
        // does not.
        if (type and 2 != 0) {
            if (text == group.contentDescription) {
                views.add(group)
            }
        }
        // Nested groups are recursed into rather than compared, so in text mode only non-ViewGroup
        // descendants can match.
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            child?.let {
                if (it is ViewGroup) {
                    collectMatchingViewGroups(it, views, data, type)
                } else {
                    collectMatchingView(it, views, data, type, group)

                }

            }
        }
    }

    /**
     * Checks one leaf against the same key as collectMatchingViewGroups. With bit 2 set, only the
     * content description counts, and the else-if skips text matching entirely. In text mode the
     * compared text depends on the widget type. Later type checks overwrite earlier ones, but
     * TextView, AppCompat and Button subclasses all end up with the view's text.
     */
    private fun collectMatchingView(child: View, views: ArrayList<View>, data: PLayerEventData, type: Int, group: ViewGroup) {

        var text = if (data.textList.size > 0) data.textList[0] else ""
        val contentDesc = data.content_desc
        if (TextUtils.isEmpty(text) && contentDesc.isNullOrEmpty()) {
            return
        }

        if (!contentDesc.isNullOrEmpty()) {
            text = contentDesc
        } else {
            if (TextUtils.isEmpty(text)) {
                return
            }
        }
        if (type and 2 != 0) {
            if (text == child.contentDescription) {
                views.add(child)
            }
        }
        else if (type and 1 != 0) {
            var childText: CharSequence = ""
            if (child is TextView) {
                childText = child.text
            }
            // An empty EditText with a hint is compared by its hint, so an empty field whose hint
            // is Search matches the key Search. Otherwise its text stays as set by the TextView
            // branch.
            if (child is EditText) {
                val hint: CharSequence? = child.hint
                if (child.text.isEmpty() && !hint.isNullOrEmpty()) {
                    childText = child.hint
                } else {
                    if (child.text.equals(text) || text == child.hint) {
                        childText = child.text
                    }
                }
            }
            if (child is AppCompatTextView) {
                childText = child.text
            }
            if (child is AppCompatButton) {
                childText = child.text
            }
            if (child is AppCompatTextView) {
                childText = child.text
            }
            if (child is Button) {
                childText = child.text
            }
            // The comparison is exact and case-sensitive against the chosen key.
            if (text == childText) {

                val resourceId = data.resourceId
                resourceId?.let { resid ->

                    val view = findAncestorById(child, resolveViewId(child.context, resid))
                    // When a resourceId was recorded, a text match is kept only if that id equals
                    // the entry name of the leaf, of its parent, or of the ancestor that carries
                    // the resolved id. For example, with resid btn_play, a label inside a layout
                    // whose id entry is btn_play is accepted. Without a resourceId, every text
                    // match is added.
                    if (resid != getResourceName(child) && resid != getResourceName(child.parent as ViewGroup) && resid != view?.let { getResourceName(it) }) {

                        return

                    }
                    else
                        views.add(child)


                } ?: views.add(child)

            }

        }
    }


    /**
     * Returns the entry name, for example btn_play for R.id.btn_play, or null for NO_ID. If the
     * lookup throws, as it does for ids that have no resource entry, it returns the id as a
     * decimal string, so numeric recorded ids can still compare equal.
     */
    private fun getResourceName(it: View): String? {
        var entryName: String?

        try {
            entryName = if (it.id != View.NO_ID) it.resources.getResourceEntryName(it.id) else null
        } catch (e: Exception) {
            entryName = it.id.toString()
        }
        return entryName
    }

    /**
     * True only when every character is a digit: 123 gives true, while an empty string, null and
     * -5 give false.
     */
    private fun isNumeric(str: String?): Boolean {
        if (str.isNullOrEmpty()) {
            return false
        }
        return str.all { it.isDigit() }
    }
    /**
     * A name is looked up as an id resource in the app's own package, and getIdentifier returns 0
     * when no such resource exists. An all-digit string is parsed directly instead, and one too
     * large for Int makes toInt throw.
     */
    private fun resolveViewId(context: Context, id: String): Int {
        if (!isNumeric(id)) {
            return context.resources.getIdentifier(id, "id", context.packageName)
        } else {
            return id.toInt()
        }
    }

    /**
     * Copies the decor view's drawing cache and crops off the top rows down to the visible frame's
     * top, which is taken as the status bar height. For example, with a frame top of 63 on a
     * 1080x2340 display, the result is 1080x2277 starting at y 63. The cache is destroyed once the
     * cropped bitmap has been made.
     */
    private fun takeScreenshot(activity: Activity): Bitmap {

        val view = activity.window.decorView
        view.isDrawingCacheEnabled = true
        view.buildDrawingCache()
        val snapshot = view.drawingCache
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        val statusBarHeight = rect.top
        val screenshot = Bitmap.createBitmap(
            snapshot,
            0,
            statusBarHeight,
            activity.windowManager.defaultDisplay.width,
            activity.windowManager.defaultDisplay.height - statusBarHeight
        )
        view.destroyDrawingCache()
        Log.e("Screenshot", "taken successfully")
        return screenshot

    }

    /**
     * System-wide display metrics, which are not tied to any activity or window.
     */
    private fun getScreenWidth(): Int {
        return Resources.getSystem().displayMetrics.widthPixels
    }

    private fun getScreenHeight(): Int {
        return Resources.getSystem().displayMetrics.heightPixels
    }

    /**
     * Reads the platform's config_showNavigationBar boolean. An identifier of 0 means the resource
     * is absent, which gives false.
     */
    private fun hasNavigationBar(resources: Resources): Boolean {
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id > 0 && resources.getBoolean(id)
    }

    /**
     * Subtracts the usable display height from the real height of the current activity's display.
     * For example, a real height of 2400 and a usable height of 2274 give 126. With no current
     * activity both metrics stay 0, so the result is 0. getRealMetrics requires API 17, hence the
     * version check.
     */
    private fun getNavigationBarHeight(): Int {
        var navigationBarHeight = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val displayMetrics = DisplayMetrics()
            getCurrentActivity()?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            val usableHeight = displayMetrics.heightPixels
            getCurrentActivity()?.windowManager?.defaultDisplay?.getRealMetrics(displayMetrics)
            val realHeight = displayMetrics.heightPixels
            if (realHeight > usableHeight) navigationBarHeight = realHeight - usableHeight
        }
        return navigationBarHeight
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(notificationManager: NotificationManager, channelId: String, channelName: String): String {
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        // The importance set last, LOW, is the one registered with the channel: shown, without sound.
        channel.importance = NotificationManager.IMPORTANCE_LOW
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        // If a channel with this id is already registered, the platform keeps the importance it
        // had before.
        notificationManager.createNotificationChannel(channel)
        // Returns the id unchanged so the caller can build the notification with it.
        return channelId
    }

    /**
     * Depth-first pre-order search that adds views whose id equals resId, whose own visibility is
     * VISIBLE and which pass isViewVisibleOnScreen. It recurses into every child, but children of
     * hidden groups fail isShown and are not added.
     */
    private fun collectViewsById(view: View, resId: Int, results: ArrayList<View>) {
        if (view.id == resId && view.visibility == View.VISIBLE && isViewVisibleOnScreen(view)) {
            results.add(view)
        }
        if (view is ViewGroup) {
            var i = 0
            val childCount = view.childCount
            while (i < childCount) {
                collectViewsById(view.getChildAt(i), resId, results)
                ++i
            }
        }
    }

    /**
     * Appends the visible leaf texts in child order, depth-first. Groups contribute no text of
     * their own, and a null group does nothing.
     */
    fun collectTexts(group: ViewGroup?, textList: ArrayList<String>) {

        if (group == null) {
            return
        }
        for (i in 0 until group.childCount) {
            var child = group.getChildAt(i)
            if (child is ViewGroup) {
                collectTexts(child, textList)
            } else {
                collectViewText(child, textList)
            }
        }
    }

    /**
     * Only the view's own visibility flag is checked, not its ancestors'. An empty EditText
     * contributes its hint.
     */
    fun collectViewText(view: View, textList: ArrayList<String>) {

        if (view.visibility != View.VISIBLE) {
            return
        }
        var childText: CharSequence = ""
        if (view is TextView) {
            childText = view.text
        }
        if (view is EditText) {
            childText = view.text
            if (childText.isEmpty()) {
                val hintText = view.hint
                if (!hintText.isNullOrEmpty()) {
                    childText = hintText
                }
            }
        }
        if (view is AppCompatTextView) {
            childText = view.text
        }
        if (view is AppCompatButton) {
            childText = view.text
        }
        if (view is AppCompatTextView) {
            childText = view.text
        }
        if (view is Button) {
            childText = view.text
        }
        // Trimming with <= ' ' drops spaces and control characters, so whitespace-only texts are
        // skipped. The untrimmed string is stored, so "  OK " is added as it is.
        if (childText.toString().trim { it <= ' ' }.isNotEmpty()) {
            textList.add(childText.toString())
        }
    }

    /**
     * Compares the raw screen touch point with each child's on-screen rectangle. views holds at
     * most one entry: the first enabled, clickable, visible hit is added, and each later hit
     * overwrites index 0. Groups are checked before their children, so the last hit in traversal
     * order, usually the deepest one, is what remains. nearestParentView gets the parent only when
     * a leaf is the first hit; if a group was hit earlier, no parent is recorded.
     */
    fun findViewAtTouch(ev: MotionEvent, views: ArrayList<View>, parent: ViewGroup, nearestParentView: ArrayList<ViewGroup>) {
        val touchX = ev.x
        val touchY = ev.y
        ("$touchX $touchY")
        val parentName = parent.javaClass.name

        for (i in 0 until parent.childCount) {

            val child = parent.getChildAt(i)
            val location = IntArray(2)
            child.getLocationOnScreen(location)
            // RectF.contains includes the left and top edges and excludes the right and bottom
            // ones, so a zero-size child never matches.
            var rect = RectF(location[0].toFloat(), location[1].toFloat(), (location[0] + child.width).toFloat(), (location[1] + child.height).toFloat())
            val name = child.javaClass.name
            if (child is ViewGroup) {
                if (rect.contains(ev.rawX, ev.rawY) && child.isEnabled && child.isClickable) {
                    if (child.getVisibility() == View.VISIBLE) {
                        if (views.size > 0) {
                            views[0] = child
                        } else {
                            views.add(child)
                        }
                    }
                }

                // The recursion runs whether or not this group was hit, so descendants drawn
                // outside their parent's bounds can still match.
                findViewAtTouch(ev, views, child, nearestParentView)

            } else {
                if (rect.contains(ev.rawX, ev.rawY) && child.isEnabled && child.isClickable) {
                    if (child.getVisibility() == View.VISIBLE) {
                        if (views.size > 0) {
                            views[0] = child
                        } else {
                            nearestParentView.add(parent)
                            views.add(child)
                        }

                    }
                }

            }
        }

    }


    /**
     * Screen coordinates: a view at location (40, 300) with size 200x80 gives Rect(40, 300, 240,
     * 380).
     */
    fun getViewBounds(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        val width = view.width
        val height = view.height
        val bounds = Rect(x, y, x + width, y + height)
        return bounds
    }

    /**
     * Returns null for a null group or an id of 0, which is what resolveViewId yields for an
     * unknown name. The group itself is not compared, only its descendants. Matches are added in
     * pre-order to the passed list, which is also the list returned.
     */
    fun findChildViewsById(views: ArrayList<View>, group: ViewGroup?, id: Int): ArrayList<View>? {
        if (group == null || id == 0) {
            return null
        }
        for (i in 0 until group.childCount) {
            var child = group.getChildAt(i)
            if (child.id == id) {
                views.add(child)
            }
            if (child is ViewGroup) {
                findChildViewsById(views, child, id)
            }
        }
        return views
    }

    /**
     * Only the first text item of the event is kept, since the loop breaks after one append. An
     * event with no text gives an empty string.
     */
    fun getEventText(event: AccessibilityEvent): String {
        val sb = StringBuilder()
        var events: String? = null
        for (subText in event.text) {
            sb.append(subText)
            break
        }
        events = sb.toString()
        return events
    }

    /**
     * Returns null when there is no data or root, or when the recorded activity class differs from
     * the given activity, including when that activity is null. A non-empty content_desc selects
     * content-description matching with type 2; otherwise the recorded text is matched with type
     * 1.
     */
    fun findMatchingView(activity: Activity?, parentView: ViewGroup?, data: PLayerEventData?): View? {
        if (data == null || parentView == null) {
            return null
        }
        var activityClassname = data.activityClassName
        if (!activityClassname.isNullOrEmpty() && activityClassname != activity?.javaClass?.name) {
            return null
        }
        val views = ArrayList<View>()

        if (!data.content_desc.isNullOrEmpty()) {
            collectMatchingViewGroups(parentView, views, data, 2)
        } else {
            if (data.textList != null && data.textList.size > 0) {
                collectMatchingViewGroups(parentView, views, data)
            }
        }

        // A single candidate is resolved upward. With no resourceId, or one equal to "0", it
        // climbs by view class name. Otherwise it climbs to the ancestor with the resolved id and
        // falls back to the class-name climb. A null activity leaves the id null, so the id climb
        // ends at the root and only the class-name climb remains.
        if (views.size == 1) {

            val resourceid = data.resourceId
            return if (resourceid == null || resourceid == "0") {
                findAncestorByClassName(views[0], data.viewClassName)
            } else {

                val id = activity?.let { resolveViewId(it, resourceid) }
                val view = findAncestorById(views[0], id)
                view ?: findAncestorByClassName(views[0], data.viewClassName)


            }

        } else {
            // With zero or several candidates, the resourceId decides. findViewById returns the
            // first view with that id; if that view is off-screen, the first on-screen view with
            // the same id is used, as with list rows where the first row has scrolled away. If
            // none is on-screen, the off-screen view is still returned, and without a resourceId
            // the result is null.
            val resourceid = data.resourceId
            return if (resourceid != null) {

                val id = activity?.let { resolveViewId(it, resourceid) }
                val view = id?.let { parentView.findViewById<View?>(it) }
                if (view != null && !isViewVisibleOnScreen(view)) {
                    val viewList = ArrayList<View>()
                    id?.let { collectViewsById(parentView, it, viewList) }
                    if (viewList.isNotEmpty()) {
                        return viewList[0]
                    }
                }

                return view
            } else {
                null
            }

        }
    }

    /**
     * The start view is tested first, then each parent in turn. The climb stops with null at
     * ViewRootImpl, which sits above the top view and is detected by class name. A missing parent
     * makes !! throw, and that is caught and also gives null.
     */
    fun findAncestorById(parent: View?, currentResId: Int?): View? {

        if (parent?.id == currentResId) {
            return parent
        } else {

            var className = ""
            try {
                val viewClass: Class<*> = parent?.parent!!.javaClass

                className = viewClass.name
                if (className.contains("ViewRootImpl")) {
                    return null;
                }

                return findAncestorById(parent.parent as View, currentResId)

            } catch (e: Exception) {
                if (CommonUtil.isDebug)
                    Timber.e("Exception caught findParentRecursively%s", e.message)
                return null
            }
        }

    }

    /**
     * Matches the exact runtime class name, so subclasses do not match. At the top of the tree the
     * cast to View fails and is caught, giving null, so a null or unknown class name always ends
     * there.
     */
    fun findAncestorByClassName(view: View, currentClass: String?): View? {
        if (view.javaClass.name == currentClass) {
            return view
        } else {
            try {
                return findAncestorByClassName(view.parent as View, currentClass)
            } catch (e: Exception) {
                if (CommonUtil.isDebug)
                    Timber.e("Exception caught in findParentRecursively %s", e.message)
                return null
            }

        }

    }


    /**
     * Returns the usable (not real) size of the default display in pixels, or (0, 0) if any step
     * throws.
     */
    fun getScreenSize(context: Context): Pair<Int, Int> {

        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val displayMetrics = DisplayMetrics()

            display.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            return Pair(width, height)
        } catch (e: Exception) {
            return Pair(0, 0)
        }


    }

    fun getCurrentActivity(): Activity? {
        return MGPlayerApplication.getActivityOrNull()

    }

    /**
     * Starts from the current activity's decor view and replaces it with the first root that
     * reports itself active. It is null when there is no current activity.
     */
    fun getRootView(): ViewGroup? {
        val activity = getCurrentActivity()
        var rootView = getCurrentActivity()?.window?.decorView as ViewGroup?
        if (activity != null) {
            val list = PlayerGetRoots.getRoots(activity)

            for (i in 0 until list.size) {
                if (list[i].isRootActive()) {
                    rootView = list[i].getRoot() as ViewGroup
                    break
                }

            }
        }
        return rootView
    }


    /**
     * Runs the same scan as getRootView but only reports whether an active root exists, and is
     * false without a current activity.
     */
    fun hasActiveRoot(): Boolean {
        var currentActivity = getCurrentActivity() ?: return false
        val list = PlayerGetRoots.getRoots(currentActivity)
        for (i in 0 until list.size) {
            if (list[i].isRootActive()) {
                return true
            }
        }
        return false
    }

    /**
     * All three checks must pass: isShown requires the view and every ancestor to be visible and
     * attached, getGlobalVisibleRect returns false when the view is fully clipped, and the rect
     * must overlap the screen. The screen height includes the navigation bar, so a view at y 2300
     * to 2400 still counts on a 2274-pixel screen with a 126-pixel bar.
     */
    fun isViewVisibleOnScreen(view: View): Boolean {
        if (!view.isShown) {
            return false
        }
        val viewRect = Rect()
        val viewRectVisible = view.getGlobalVisibleRect(viewRect)

        val screenWidth: Int = getScreenWidth()
        var screenHeight: Int = getScreenHeight()
        if (hasNavigationBar(view.resources)) {
            screenHeight += getNavigationBarHeight()
        }
        val screenRect = Rect(0, 0, screenWidth, screenHeight)
        val boundHintVisible = Rect.intersects(viewRect, screenRect)

        return viewRectVisible && boundHintVisible
    }

    /**
     * Only a process whose name equals the package name counts, which is normally the main
     * process. A null process list gives false.
     */
    fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Tapping the notification fires stopIntent through startService. FLAG_CANCEL_CURRENT cancels
     * any earlier pending intent with request code 1011 and an equal intent before making the new
     * one. On O and later the channel must exist before the builder uses its id; below O the id is
     * ignored. startForeground uses notification id 1.
     */
    fun startForegroundNotification(service: Service, stopIntent: Intent, channelId: String, channelName: String) {

        val pendingIntentStop = PendingIntent.getService(service, 1011, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var channelId = channelId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager, channelId, channelName)
        }
        val notificationBuilder = NotificationCompat.Builder(service, channelId)

        val notification =
            notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ipsdk_player_ic_sdk_launcher)
                .setContentText("Tap to stop")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntentStop)
                .build()
        service.startForeground(1, notification)
    }


    /**
     * The view must already be laid out, because a width or height of 0 makes createBitmap throw.
     * The background drawable is painted first so the bitmap has no transparent gaps.
     */
    fun captureView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val backgroundDrawable = view.background
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas)
        } else {
            canvas.drawColor(Color.WHITE) // Set white background if no background is available
        }
        view.draw(canvas)
        return bitmap
    }

    // inflate the launcher view
    fun inflateLauncherView(activity: Activity): View? {
        // Passing the decor view as the parent, with attachToRoot false, lets the XML layout
        // attributes be parsed without adding the view to the window. They are then replaced by
        // fixed 200x200 pixel RelativeLayout params. A null inflater gives a null result.
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        var launcherView: View? =
            inflater?.inflate(
                R.layout.ipsdk_player_layout_launcher,
                activity.window.decorView as ViewGroup, false
            )
        launcherView?.id = 4989
        val params = RelativeLayout.LayoutParams(200, 200)
        launcherView?.setLayoutParams(params)
        return launcherView
    }

    /**
     * Inflating with a null parent drops the layout attributes of the root element, so
     * match-parent ConstraintLayout params are set in code. The image and video step inflaters
     * below follow the same pattern.
     */
    fun inflateMessageStepView(activity: Activity): View? {
        val messageStepView =
            LayoutInflater.from(activity).inflate(R.layout.ipsdk_message_step_view, null)
        messageStepView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        messageStepView.id = 4988
        return messageStepView
    }

    /**
     * Same steps as inflateMessageStepView, applied to the image step layout.
     */
    fun inflateImageStepView(activity: Activity): View? {
        val imageStepView =
            LayoutInflater.from(activity).inflate(R.layout.ipsdk_image_step_view, null)
        imageStepView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        imageStepView.id = 4987
        return imageStepView
    }

    /**
     * Same steps as inflateMessageStepView, applied to the video step layout.
     */
    fun inflateVideoStepView(activity: Activity): View? {
        val videoStepView =
            LayoutInflater.from(activity).inflate(R.layout.ipsdk_video_step_view, null)
        videoStepView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        videoStepView.id = 4987
        return videoStepView
    }


    /**
     * The comparison is strict: 8 of 10 gives 80 and returns false, while 9 of 10 returns true. A
     * totalNodes of 0 gives Infinity, which is true, for a positive currentNode, and NaN, which is
     * false, for 0 over 0.
     */
    fun isAbove80Percent(totalNodes: Int, currentNode: Int): Boolean {
        // Calculate the percentage of the current node relative to the total count
        val percentage = (currentNode.toFloat() / totalNodes.toFloat()) * 100
        // Return true if the percentage is above 80%, otherwise false
        return percentage > 80.0f
    }


    /**
     * True when any stored tour has a tour_url equal to the activity's fully qualified class name
     * and an app_name equal to the package name. Null entries compare as null and never match, and
     * a missing tour list gives false.
     */
    fun isTourForCurrentApp(context: Activity): Boolean {
        val session = AppSessionManager(context)
        val tours = session.getTours() ?: return false
        return tours.any {
            val tour: Tour? = it
            tour?.tour_url == context::class.java.name && tour?.app_name == context.packageName
        }
    }


}
