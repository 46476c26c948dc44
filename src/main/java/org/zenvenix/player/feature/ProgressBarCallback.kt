/*
 * Links a video step's progress bar to player state: shown while buffering, hidden when ready,
 * ended or idle. A null bar turns each call into a no-op, and exceptions in the first two are only
 * logged in debug builds.
 */
package org.zenvenix.player.feature

import android.view.View
import android.widget.ProgressBar
import org.zenvenix.player.util.CommonUtil
import app.analytics.PlaybackStateListener
import timber.log.Timber

class ProgressBarCallback(val bar: ProgressBar?) : PlaybackStateListener {
    override fun onReady() {
        try {
            bar?.setVisibility(View.GONE)
        } catch (e: Exception) {
            if (CommonUtil.isDebugEnvironment)
                Timber.e(e)
        }
    }

    override fun onBuffering() {
        try {
            bar?.setVisibility(View.VISIBLE)
        } catch (e: Exception) {
            if (CommonUtil.isDebugEnvironment)
                Timber.e(e)
        }
    }

    override fun onEnded() {
        bar?.setVisibility(View.GONE)
    }

    override fun onIdle() {
        bar?.setVisibility(View.GONE)
    }
}
