/*
 * Audio callback for a message step: the step view is attached to its parent when the audio is
 * prepared or fails, and timing is recorded only on prepare; completion or failure passes the
 * step's delay, close icon and Next button to scheduleNextStep.
 */
package org.zenvenix.player.feature

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import org.zenvenix.player.accessibilityService.PLayerEventData
import app.analytics.PlayerCallback

class MediaCompletionCallback(val group: ViewGroup?,val view: View?,val service: PlayerService,val data: PLayerEventData ,val closeIcon: AppCompatImageView?, val button: AppCompatButton?) : PlayerCallback {
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        service.scheduleNextStep(data.delay, closeIcon, button)
    }

    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        group?.addView(view)
        service.recordStepEvent(data)
    }

    override fun onError() {
        group?.addView(view)
        service.scheduleNextStep(data.delay, closeIcon, button)
    }
}
