// Stand-in for the PDF viewer library (com.github.barteksc:android-pdf-viewer), which is not served at any
// version. It offers only the calls TutorialGuideDialog makes; it renders no pages (it draws nothing): load() reads
// the stream, counts the PDF's page objects and reports onLoad with that count, or onError when it is not a PDF.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.IOException
import java.io.InputStream

class PDFView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    /** Pages counted by the last successful load; 0 before. */
    var pageCount: Int = 0
        private set

    fun fromStream(stream: InputStream): Configurator = Configurator(stream)

    inner class Configurator internal constructor(private val stream: InputStream) {
        private var onError: ((Throwable) -> Unit)? = null
        private var onLoad: ((Int) -> Unit)? = null

        // These ignore their arguments, whereas the library applies spacing, fit policy and scroll
        // handle.
        fun spacing(spacing: Int): Configurator = this
        fun pageFitPolicy(policy: FitPolicy): Configurator = this
        fun scrollHandle(handle: DefaultScrollHandle?): Configurator = this
        fun onError(listener: (Throwable) -> Unit): Configurator { onError = listener; return this }
        fun onLoad(listener: (Int) -> Unit): Configurator { onLoad = listener; return this }

        /** Reads the stream off the main thread (as the library decodes in the background) and reports on it. */
        fun load() {
            // Draws no page, unlike the library, which renders them; the count comes from matching
            // page objects.
            val main = Handler(Looper.getMainLooper())
            Thread {
                val result: Any = try {
                    val text = stream.use { it.readBytes() }.toString(Charsets.ISO_8859_1)
                    if (!text.substring(0, minOf(text.length, 1024)).contains("%PDF-")) throw IOException("not a PDF file")
                    Regex("/Type\\s*/Page(?!s)").findAll(text).count()
                } catch (t: Throwable) {
                    t
                }
                main.post {
                    if (result is Int) {
                        pageCount = result
                        onLoad?.invoke(result)
                    } else {
                        onError?.invoke(result as Throwable)
                    }
                }
            }.start()
        }
    }
}
