/*
 * Contract through which AudioPlayerManager reports prepare, error and completion.
 */
package app.analytics

import android.media.MediaPlayer

/**
 * <h1>media player callback</h1>
 * */
interface PlayerCallback {
    fun onPrepared(player: MediaPlayer?)
    fun onError()
    fun onCompletion(player: MediaPlayer?)
}
