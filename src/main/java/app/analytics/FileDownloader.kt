/*
 * Downloads a URL on one background thread and hands the result to a listener on the main thread.
 * download queues fetchFile on the single-thread executor, so requests run one at a time in
 * submission order. fetchFile opens the connection and wraps its body in a buffered stream only
 * for HTTP 200. It then posts deliverStream through the main-looper handler, which calls
 * onDownloaded.
 */
package app.analytics

import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

class FileDownloader(private val listener: DownloadListener) {

    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var handler: Handler = Handler(Looper.getMainLooper())

    interface DownloadListener {
        fun onDownloaded(inputStream: InputStream?)
        fun onError()
    }

    fun download(fileUrl: String) {
        // The instance is passed along so the companion helpers can reach its listener and
        // handler.
        executor.execute { fetchFile(fileUrl, this) }
    }

    companion object {
        private fun deliverStream(fileDownloader: FileDownloader, inputStream: InputStream?) {
            fileDownloader.listener.onDownloaded(inputStream)
        }

        private fun fetchFile(fileUrl: String, fileDownloader: FileDownloader) {
            var inputStream: InputStream? = null
            try {
                val connection = URL(fileUrl).openConnection() as HttpURLConnection
                // Any status other than 200 leaves the stream null.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // The connection is left open so the listener can read the stream it receives.
                    inputStream = BufferedInputStream(connection.inputStream)
                } else {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Timber.e("File downloading failed due to " + e.message)
                // onError is called on the executor thread, not through the handler.
                fileDownloader.listener.onError()
            }
            fileDownloader.handler.post { deliverStream(fileDownloader, inputStream) }
        }
    }
}
