/*
 * Provides helpers for the analytics builder: random ids, a GMT timestamp string, MD5 hex digests,
 * screen dimensions, a device id, and dumps of request JSON to a private file. As a Kotlin object,
 * it creates its SecureRandom and character set once and shares them with every caller. The
 * logging helpers write only when CommonUtil.DEBUG_ENABLED is set, and each write replaces the
 * previous dump.
 */
package app.analytics

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

object SdkUtils {
    private const val ALPHABET_LOWER = "abcdefghijklmnopqrstuvwxyz"
    private val ALPHABET_UPPER = ALPHABET_LOWER.uppercase()
    private const val DIGITS = "0123456789"

    /**
     * Holds sixty-two characters: 26 lowercase letters, 26 uppercase letters and 10 digits.
     */
    private val ALPHANUMERIC = ALPHABET_LOWER + ALPHABET_UPPER + DIGITS

    private val random = SecureRandom()
    private const val ID_LENGTH = 32

    /**
     * Checks Build properties against known emulator patterns in order and returns true at the
     * first match. A device that matches none is treated as real hardware.
     */
    private fun isEmulator(): Boolean {
        // Android emulator
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            return true
        // Google emulator
        if (Build.FINGERPRINT.startsWith("generic"))
            return true
        // Google emulator
        if (Build.FINGERPRINT.startsWith("unknown"))
            return true
        // Android pseudo-emulator
        if (Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu"))
            return true
        // Android emulator
        if (Build.MODEL.contains("google_sdk"))
            return true
        // Android emulator
        if (Build.MODEL.contains("Emulator"))
            return true
        // Android emulator
        if (Build.MODEL.contains("Android SDK built for x86"))
            return true
        // Genymotion emulator
        if (Build.MANUFACTURER.contains("Genymotion"))
            return true
        // Android emulator
        if (
                (Build.PRODUCT.contains("sdk_google") || Build.PRODUCT.contains("google_sdk")
                        ) || Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("sdk_x86") || Build.PRODUCT.contains("vbox86p"))
            return true
        // Android emulator
        if (Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator"))
            return true
        return false
    }

    /**
     *  Builds a random alphanumeric token (printing each character),
     *  but returns a random UUID string.
     */
    fun generateRandomId(): String {
        val token = StringBuilder(ID_LENGTH)
        for (i in 0 until ID_LENGTH) {
            val pos = random.nextInt(ALPHANUMERIC.length)
            val c = ALPHANUMERIC[pos]
            System.out.format("%d\t:\t%c%n", pos, c)

            token.append(c)
        }
        // The caller receives this UUID text, which is 36 characters with hyphens and differs on
        // each call.
        return UUID.randomUUID().toString()
    }


    /**
     * Return current Time in UTC format
     */
    fun getCurrentTimestamp(): String{
        //creating the instance of DateFormat class
        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        //getting the timezone and setting it to simple date format
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        //creating the instance of date class
        val date = Date()
        // The result carries no zone marker, so readers must know it is GMT. For four-digit years
        // the pattern yields 19 characters.
        return sdf.format(date)
    }

    /**
     * Hashes the UTF-8 bytes of s, which is Kotlin's default for toByteArray, and returns 32
     * lowercase hex characters. It returns an empty string when MD5 is unavailable.
     */
    fun md5(s:String): String {
        try {
            // Create MD5 Hash
            val digest = MessageDigest
                .getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255. Byte -1 gives ff, and
                // byte 10 gives a, which the loop pads to 0a, so every byte adds exactly two
                // characters.
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            if (CommonUtil.DEBUG_ENABLED) Timber.e("Exception caught in getMD5 %s", e.message)
        }

        return ""
    }

    /**
     * Re-serializes the JSON with indentation. The input must parse to a JSON object, because
     * asJsonObject throws for arrays or primitives.
     */
    fun prettyPrintJson(json: String?): String {
        val jsonParser=JsonParser()
        val jsonTree : JsonObject = jsonParser.parse(json).asJsonObject

        return GsonBuilder().setPrettyPrinting().create().toJson(jsonTree)
    }

    /**
     * Serializes the whole body, signature included, and dumps it only when DEBUG_ENABLED is set.
     */
    fun logBody(mContext: Context, body : InsightAnalyticsPushClientBody?){
        if(CommonUtil.DEBUG_ENABLED){
            writeToFile(prettyPrintJson(Gson().toJson(body)), mContext)
        }
    }

    fun logJson(mContext: Context, json : String?){
        if(CommonUtil.DEBUG_ENABLED){
            writeToFile(prettyPrintJson(json), mContext)
        }
    }

    /**
     * Writes to fullPayload.txt in app-private storage, where MODE_PRIVATE replaces any earlier
     * content, so only the last dump remains. I/O failures are logged, not thrown.
     */
    fun writeToFile(data: String?, context: Context) {
        try {
            var path : String = "fullPayload.txt";
            OutputStreamWriter(context.openFileOutput(path, Context.MODE_PRIVATE)).use { it.write(data) }
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }

    /**
     * The context must be an Activity, since the cast throws for any other Context. The result is
     * the current display width in pixels.
     */
    fun getScreenWidth(context: Context): Long {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels.toLong()
    }

    /**
     * Has the same Activity requirement as getScreenWidth and returns the display height in
     * pixels.
     */
    fun getScreenHeight(context: Context): Long {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels.toLong()
    }


    /**
     * Returns the fixed text emulator on devices that isEmulator flags, so every emulator reports
     * the same id. Otherwise it returns the Settings.Secure ANDROID_ID.
     */
    fun getDeviceId(context: Context): String {

        if(isEmulator())
            return "emulator"
        else
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);

    }

}
