/*
 * Checks how PlayerSDKUtils.getFileData reports downloads from the SDK host's server: a stored
 * media file arrives as its bytes, a missing file as a null stream, and an unreachable or
 * malformed URL as an error followed by a null stream.
 */
package app.analytics

import java.io.File
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.stubs.server.StandInServer
import org.zenvenix.player.support.SdkHost

@RunWith(RobolectricTestRunner::class)
class FileDownloaderTest {
    private val sdk = SdkHost()

    @After
    fun tearDown() = sdk.close()

    /** What the listener heard for [url]: the bytes or "null" per onDownloaded, "error" per onError. */
    private fun download(url: String): List<Any> {
        val heard = ArrayList<Any>()
        PlayerSDKUtils.getInstance().getFileData(url, object : FileDownloader.DownloadListener {
            override fun onDownloaded(inputStream: InputStream?) { heard.add(inputStream?.use { it.readBytes() } ?: "null") }
            // Guarded by the same lock as the wait below, so the waiting thread sees the entry.
            override fun onError() { synchronized(heard) { heard.add("error") } }
        })
        // The wait ends on a non-error entry, so a case that gave only an error would hang; every
        // case below ends with onDownloaded.
        sdk.waitFor("the download of $url") { synchronized(heard) { heard.any { it != "error" } } }
        return heard
    }

    @Test
    fun mediaFileArrivesAsAStream() {
        val heard = download("${sdk.server.url}/media/handbook.pdf")
        assertArrayEquals(File(StandInServer.defaultDataDir(), "media/handbook.pdf").readBytes(), heard.single() as ByteArray)
    }

    @Test
    fun missingFileGivesNoStreamAndBadUrlsAnError() {
        assertEquals(listOf("null"), download("${sdk.server.url}/media/missing.pdf"))
        // Port 1 refuses the connection, which gives both callbacks in this order.
        assertEquals(listOf("error", "null"), download("http://127.0.0.1:1/handbook.pdf"))
        assertEquals(listOf("error", "null"), download("not a url"))
    }
}
