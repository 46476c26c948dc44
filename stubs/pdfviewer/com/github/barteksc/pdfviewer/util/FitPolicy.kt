// Stand-in for the PDF viewer library's page fit policy (com.github.barteksc:android-pdf-viewer is not served).
package com.github.barteksc.pdfviewer.util

enum class FitPolicy { WIDTH, HEIGHT, BOTH }
