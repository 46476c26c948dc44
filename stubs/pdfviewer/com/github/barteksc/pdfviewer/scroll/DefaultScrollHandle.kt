// Stand-in for the PDF viewer library's scroll handle (com.github.barteksc:android-pdf-viewer is not served):
// only the constructor TutorialGuideDialog calls; it has no behaviour, since the stand-in PDFView renders no pages.
package com.github.barteksc.pdfviewer.scroll

import android.content.Context

/**
 * Unlike the library's handle, a view showing the current page, this is no view and ignores
 * context.
 */
class DefaultScrollHandle(context: Context)
