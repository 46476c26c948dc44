/*
 * Fetches a bitmap over HTTP and sets it into an ImageView, dropping any result that a newer
 * request for the same view has overtaken. Every public entry point calls fetch. fetch records the
 * view's latest URL in requests, hands the download to the pool, and posts the bitmap back to the
 * main looper. The posted block compares its URL with the view's current entry, so only the most
 * recent request changes the view or fires its callback.
 */
package app.analytics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.annotation.DrawableRes
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

/**
 * Loads an image from a URL (which already carries the CDN signature) into an ImageView.
 * The download and decoding run on a worker thread; the bitmap is set into the view and the
 * callback runs on the main thread. Nothing is called back when the download fails.
 */
object ImageLoader {

    interface ImageLoadCallback {
        fun onLoaded(bitmap: Bitmap)
    }

    /**
     * Two worker threads, so at most two downloads run at once and later ones wait in the queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    private val handler = Handler(Looper.getMainLooper())

    // The last URL asked for per view, so a reused view only shows its latest image.
    private val requests = WeakHashMap<ImageView, String>()

    /** Shows the placeholder first; it stays when the download fails. */
    fun load(context: Context, url: String?, imageView: ImageView, @DrawableRes placeholder: Int) {
        imageView.setImageResource(placeholder)
        fetch(url, imageView, null)
    }

    fun load(context: Context, url: String?, imageView: ImageView, callback: ImageLoadCallback?) {
        fetch(url, imageView, callback)
    }

    fun loadImage(context: Context, url: String?, imageView: ImageView, callback: ImageLoadCallback? = null) {
        fetch(url, imageView, callback)
    }

    private fun fetch(url: String?, imageView: ImageView, callback: ImageLoadCallback?) {
        // A null or empty URL returns before the view is recorded, so an earlier pending request
        // for the same view can still land.
        if (url.isNullOrEmpty()) return
        synchronized(requests) { requests[imageView] = url }
        executor.execute {
            val bitmap = download(url) ?: return@execute
            handler.post {
                val latest = synchronized(requests) { requests[imageView] }
                // Example: a view asks for A, then B. When A arrives the entry reads B, so A is
                // dropped. When B lands its entry is removed, so an A arriving later finds null
                // and is dropped too.
                if (latest != url) return@post
                synchronized(requests) { requests.remove(imageView) }
                imageView.setImageBitmap(bitmap)
                callback?.onLoaded(bitmap)
            }
        }
    }

    private fun download(url: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            // Both timeouts are 15 seconds; a timeout throws, lands in the catch branch and yields
            // null.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Timber.e("Image loading failed with HTTP %d: %s", connection.responseCode, url)
                null
            } else {
                // decodeStream returns null for data it cannot decode, and fetch treats that like
                // a failed download.
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            }
        } catch (e: Exception) {
            Timber.e("Image loading failed due to %s", e.message)
            null
        } finally {
            connection?.disconnect()
        }
    }
}
