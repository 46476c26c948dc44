/*
 * Gathers stateless helpers that the player calls from many places: debug flags, Basic
 * authorization values, screen and system bar sizes, dialogs and toasts, the keyboard, smart tip
 * icon URLs and tour settings parsing. Only isDebug holds state, and because this is an object
 * that state is process-wide. The dialog and toast helpers return silently without a context, and
 * getTourSettings never throws on bad JSON.
 */
package org.zenvenix.player.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import app.net.api.ApiClient2
import com.google.gson.Gson
import com.google.gson.JsonParseException
import org.zenvenix.player.restapi.model.TourSettings

object CommonUtil {

    /**
     * The one debug flag, off by default. The other flag names below all read it.
     */
    @JvmStatic
    var isDebug: Boolean = false

    val DEBUG_MODE: Boolean get() = isDebug
    val DEBUG_ENABLED: Boolean get() = isDebug
    val isDebugEnvironment: Boolean get() = isDebug
    val isLogEnabled: Boolean get() = isDebug
    val isLoggingEnabled: Boolean get() = isDebug
    val loggingEnabled: Boolean get() = isDebug

    /**
     * The Authorization header value of a key login: "Basic " followed by the Base64 of
     * "orgKey:secretKey" (UTF-8, no line breaks). Null when either part is null or empty.
     */
    @JvmStatic
    fun generateToken(orgKey: String?, secretKey: String?): String? {
        // Both parts are required; whitespace counts as content, so " " passes this check.
        if (orgKey.isNullOrEmpty() || secretKey.isNullOrEmpty()) {
            return null
        }
        val credentials = "$orgKey:$secretKey".toByteArray(Charsets.UTF_8)
        // For example, orgKey "a" and secretKey "b" give "a:b", whose Base64 is "YTpi", so the
        // result is "Basic YTpi"; NO_WRAP keeps a long value on one header line.
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP)
    }

    /**
     * The Authorization header value of a login with a user name and password, built by the same
     * rule as generateToken.
     */
    @JvmStatic
    fun combineCredentials(user: String?, password: String?): String? {
        // A null or empty user or password therefore also gives null.
        return generateToken(user, password)
    }

    /**
     * Whether the host app's package holds the permission.
     */
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        // The check is made for the host's own package name, not for any other package.
        return context.packageManager.checkPermission(permission, context.packageName) ==
            PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isEmpty(text: String?): Boolean {
        return text.isNullOrEmpty()
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        // Reads the platform's dimension by name; getIdentifier gives 0 when the name is unknown,
        // and 0 px is returned then.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int {
        // Same lookup as getStatusBarHeight, for the navigation bar's dimension; 0 when the
        // platform has none by that name.
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    @JvmStatic
    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 gives 28.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * The URL of a smart tip icon. A full URL is kept; a bare file name is taken from the
     * organization's CDN folder. The stored CDN signature is appended, as for every CDN file.
     */
    @JvmStatic
    fun resolveIconPath(context: Context, iconName: String?): String? {
        if (iconName.isNullOrEmpty()) {
            return null
        }
        val user = AppSessionManager(context).user
        // Without a stored user or signature, nothing is appended.
        val signature = user?.cdnSignature ?: ""
        if (iconName.startsWith("http://") || iconName.startsWith("https://")) {
            // A full URL only gains the signature at its end.
            return iconName + signature
        }
        // A bare name goes under the organization's folder: organization 101 and "tip.png" give
        // CDN_BASE_URL_PREFIX + "101/tip.png" + signature.
        return ApiClient2.CDN_BASE_URL_PREFIX + user?.organizationId + "/" + iconName + signature
    }

    /**
     * A one-button alert. Nothing is shown without a context.
     */
    @JvmStatic
    fun showAlertDialog(
        context: Context?,
        message: String?,
        positive: String?,
        listener: DialogInterface.OnClickListener?,
        cancelable: Boolean
    ) {
        if (context == null) {
            return
        }
        // cancelable decides whether the back key or a touch outside the dialog may close it
        // without the button.
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(positive, listener)
            .setCancelable(cancelable)
            .show()
    }

    /**
     * A message with positive and negative buttons; the listener receives both, told apart by
     * which.
     */
    @JvmStatic
    fun showConfirmation(
        context: Context?,
        message: String?,
        positive: String?,
        negative: String?,
        listener: DialogInterface.OnClickListener?
    ) {
        // A null title leaves the dialog without a title line.
        showConfirmationDialog(context, null, message, positive, negative, listener)
    }

    @JvmStatic
    fun showConfirmationDialog(
        context: Context?,
        title: String?,
        message: String?,
        yes: String?,
        no: String?,
        listener: DialogInterface.OnClickListener?
    ) {
        if (context == null) {
            return
        }
        // One listener serves both buttons, and its which argument is
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. This dialog keeps the builder's
        // default cancelability, so it can also close without either button, and then the listener
        // is not called.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yes, listener)
            .setNegativeButton(no, listener)
            .show()
    }

    @JvmStatic
    fun showMessage(context: Context?, message: String?) {
        if (context == null) {
            return
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun hideKeyboard(context: Context?, view: View?) {
        if (context == null || view == null) {
            return
        }
        // A missing input method service is tolerated; flags 0 hides the keyboard whether it was
        // opened explicitly or implicitly.
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Parses a tour's tour_settings text. Never null: missing or unreadable settings give empty
     * settings.
     */
    @JvmStatic
    fun getTourSettings(tourSettings: String?): TourSettings {
        if (tourSettings.isNullOrEmpty()) {
            return TourSettings()
        }
        return try {
            // Gson gives null for text that holds no JSON value, such as blank text, and that also
            // falls back to empty settings; malformed JSON throws a JsonParseException subtype,
            // which is caught below.
            Gson().fromJson(tourSettings, TourSettings::class.java) ?: TourSettings()
        } catch (e: JsonParseException) {
            TourSettings()
        }
    }

    @JvmStatic
    fun parseTourSettings(tourSettings: String): TourSettings {
        return getTourSettings(tourSettings)
    }
}
