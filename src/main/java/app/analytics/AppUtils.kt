/*
 * Collects Android helpers for activities: sending local broadcasts, checking the network, storage
 * permission and foreground state, showing or hiding the soft keyboard, and measuring a file's
 * size. Keyboard hiding is wired up by setTouchToHideKeyboard, which walks a view tree and
 * installs a touch listener that goes through onViewTouch to hideSoftKeyboardFromView. Apart from
 * the fixed permission request code, no state is held, so the methods can be called in any order.
 */
package app.analytics

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

object AppUtils {

    /**
     * Request code sent with the storage permission request, so the activity's permission result
     * callback can tell this request apart from others by the same value.
     */
    private const val permissionRequestCode = 2

    @JvmStatic
    fun sendLocalBroadcast(context: Context?, intent: Intent?) {
        // Both arguments are asserted non-null, so a null context or intent throws before anything
        // is sent. The broadcast reaches only receivers registered with LocalBroadcastManager in
        // this process.
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent!!)
    }

    /**
     * Touch handler that hides the keyboard on tap to screen outside edittext.
     *
     * @param activity - Current visible activity
     * @return always false for onTouch()
     */
    private fun onViewTouch(activity: FragmentActivity, view: View, event: MotionEvent): Boolean {
        hideSoftKeyboardFromView(view, activity)
        // Returning false leaves the event unconsumed, so the touched view still gets its normal
        // touch handling after the keyboard is hidden.
        return false
    }

    /**
     * Check internet connection.
     *
     * @param context - App context
     * @return true if connected
     * false if not connected
     */
    fun hasInternetConnection(context: Context?): Boolean {
        // Without the INTERNET permission the method reports no connection and does not query the
        // connectivity service.
        val internetPermission =
            context == null || context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
        return if (!internetPermission) {
            false
        } else {
            val connectivityManager =
                context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            // No active network counts as disconnected. Otherwise the result is whatever the
            // active network reports.
            null != activeNetwork && activeNetwork.isConnected
        }
    }

    /**
     * Request permission for WRITE_EXTERNAL_STORAGE
     *
     * @param activity - Activity request permission
     */
    fun requestStoragePermission(activity: Activity?, context: Context?) {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The result comes back later in the activity's permission callback with the request code;
        // this call returns nothing.
        ActivityCompat.requestPermissions(activity!!, permissions, permissionRequestCode)
    }

    /**
     *  Check for WRITE_EXTERNAL_STORAGE permission
     *
     * @param context - Current visible activity
     * @return true if has permission
     * false if not
     */
    fun hasStoragePermission(context: Activity?): Boolean {
        val permissionState = ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    /**
     *  Check if app is in foreground
     *
     * @param context - Current visible activity
     * @return true if app is in foreground
     * false if not
     */
    fun isAppInForeground(context: Activity): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isInForeground = false
        // A null process list gives no information and is treated as not in the foreground.
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        val currentPackageName = context.packageName
        for (appProcess in runningAppProcesses) {
            // Only a process whose name equals the package name and whose importance is foreground
            // counts. The loop stops at the first match.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == currentPackageName) {
                isInForeground = true
                if (CommonUtil.isDebug)
                    Log.e("app", currentPackageName)
                break
            }
        }
        return isInForeground
    }

    /**
     * Force hide keyboard.
     *
     * @param fragmentActivity - Current visible activity
     */
    fun hideSoftKeyboard(fragmentActivity: FragmentActivity) {
        try {
            val inputMethodManager =
                fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hiding needs a window token, which is taken from the focused view. With nothing
            // focused, the call does nothing.
            val currentFocusedView = fragmentActivity.currentFocus
            if (currentFocusedView != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
            }
        } catch (e: java.lang.NullPointerException) {
            if (CommonUtil.isDebug) Timber.d("NullPointerException when try to hide soft keyboard: $e")
        }
    }

    fun showSoftKeyboard(view: View?, activity: Activity) {
        try {
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // This toggles the soft input using the forced show flag. Any exception is swallowed
            // and is only logged in debug builds.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (e: java.lang.Exception) {
            if (CommonUtil.isDebug) Timber.d("NullPointerException when try to show soft keyboard: $e")
        }
    }

    fun hideSoftKeyboardFromView(view: View?, fragmentActivity: FragmentActivity) {
        try {
            val inputMethodManager =
                fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (view != null) {
                // Uses the given view's own token, so that view need not have focus. A null view
                // does nothing.
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (e: java.lang.NullPointerException) {
            if (CommonUtil.isDebug) Timber.d("NullPointerException when try to hide soft keyboard: $e")
        }
    }

    fun getFileSizeMb(filePath: String?): Float {
        var fileSizeMb = 0.0f
        try {
            val file = File(filePath)
            // Integer division truncates to whole kilobytes before the megabyte step. For example,
            // 5,000,000 bytes gives 4882 KB, and 4882 / 1024 ≈ 4.77 MB. A missing file has length
            // 0 and yields 0, and a null path throws inside the try, which also returns 0.
            val fileSizeInBytes = file.length() / 1024
            fileSizeMb = "$fileSizeInBytes".toFloat() / 1024 //mb size
        } catch (e: Exception) {
            if (CommonUtil.isDebug) Timber.e("Exception caught when try to getFileSize:  \$e.getMessage()")
        }
        return fileSizeMb
    }

    /**
     *
     *
     * Iterate views in activity and create touch listener that helps hide kaypboard
     *
     */
    fun setTouchToHideKeyboard(view: View, fragmentActivity: FragmentActivity) {
        // EditText views get no listener, so tapping a text field keeps the keyboard open. Every
        // other view, containers included, gets one, which replaces any touch listener already set
        // on it.
        if (view !is EditText) {
            view.setOnTouchListener { v, event ->
                onViewTouch(
                    fragmentActivity,
                    v,
                    event
                )
            }
        }

        // If a layout container, iterate over children
        if (view is ViewGroup) {
            // Recurses depth-first over every child so nested layouts are covered. Views added
            // after this call get no listener.
            for (i in 0 until view.childCount) {
                val innerView: View = view.getChildAt(i)
                setTouchToHideKeyboard(innerView, fragmentActivity)
            }
        }
    }
}
