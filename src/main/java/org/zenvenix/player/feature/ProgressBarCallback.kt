package org.zenvenix.player.feature

import android.view.View
import android.widget.ProgressBar
import org.zenvenix.player.util.CommonUtil
import player.sdk.internal.util.VideoLoadingListener
import timber.log.Timber

/**
 * Shows the bar while the video buffers and hides it on end or error. A null bar is allowed and
 * does nothing.
 */
class ProgressBarCallback(val bar: ProgressBar?) : VideoLoadingListener {
    override fun onBufferingEnded() {
        try {
            bar?.setVisibility(View.GONE)
        } catch (e: Exception) {
            if (CommonUtil.isDebugEnvironment)
                Timber.e(e)
        }
    }

    override fun onBufferingStarted() {
        try {
            bar?.setVisibility(View.VISIBLE)
        } catch (e: Exception) {
            if (CommonUtil.isDebugEnvironment)
                Timber.e(e)
        }
    }

    override fun onPlaybackEnded() {
        bar?.setVisibility(View.GONE)
    }

    override fun onPlaybackError() {
        bar?.setVisibility(View.GONE)
    }
}
