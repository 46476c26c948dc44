/*
 * Plays one audio URL at a time through a single MediaPlayer held in the companion object, which
 * every AudioPlayerManager instance shares. Each play call first stops and releases any existing
 * player, then creates a new one, sets the data source, prepares it asynchronously and starts
 * playback once it is prepared. playAudioWithCallback also reports prepared, error and completion
 * through PlayerCallback. On completion the shared player is released and cleared, and stopAudio
 * does the same on demand.
 */
package app.analytics

import android.content.Context
import android.media.MediaPlayer
import java.io.IOException
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

/**
 * <h1>This is a manager that just plays the given audio assets*/
class AudioPlayerManager {

    companion object {

        /**
         * Assigned on the first obtainInstance call and returned unchanged afterwards.
         */
        lateinit var instance: AudioPlayerManager
        /**
         * The one player used by all play and stop calls. Null means nothing is loaded or playing.
         */
        var player: MediaPlayer? = null

        fun obtainInstance(context: Context?): AudioPlayerManager {
            if (!::instance.isInitialized) {
                synchronized(AudioPlayerManager::class.java) {
                    instance = AudioPlayerManager()
                }
            }
            return instance
        }

        /**
         * Starts the shared field rather than the passed instance.
         */
        private fun startPlayer(mediaPlayer: MediaPlayer) {
            player?.start()
        }

        private fun releasePlayer(mediaPlayer: MediaPlayer?) {
            player?.release()
            player = null
        }
        private fun notifyPrepared(callback: PlayerCallback?, mediaPlayer: MediaPlayer) {
            val player = player
            if (player != null) {
                player.start()
                callback?.onPrepared(mediaPlayer)
            }
        }

        /**
         * Returning false tells MediaPlayer the error was not handled. MediaPlayer then calls the
         * completion listener, so handleCompletion releases the player after onError.
         */
        private fun handleError(callback: PlayerCallback?, mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
            callback?.onError()
            return false
        }

        /**
         * The null check skips the callback when the player was already cleared by stopAudio or a
         * newer play call.
         */
        private fun handleCompletion(callback: PlayerCallback?, mediaPlayer: MediaPlayer) {
            if (player != null) {
                callback?.onCompletion(mediaPlayer)
                player?.release()
            }
            player = null
        }
    }

    fun playAudio(audioUrl: String?) {
        if (audioUrl == null)
            return
        try {
            if (null == player) {
                player = MediaPlayer()
                audioUrl.let { player?.setDataSource(it) }
                player?.prepareAsync()
                player?.setOnPreparedListener { mp -> startPlayer(mp) }
                player?.setOnCompletionListener { mp -> releasePlayer(mp) }
            } else {
                if (player?.isPlaying == true) {
                    player?.stop()
                }
                player?.release()
                player = null
                // The field is now null, so the recursive call takes the first branch and recurses
                // only one level.
                playAudio(audioUrl)
            }
        } catch (e: IOException) {
            if (CommonUtil.isDebug)
                Timber.e("Exception caught in playAudio %s", e.message)
            player = null
        }
    }

    fun playAudioWithCallback(audioUrl: String?, callback: PlayerCallback?) {
        if (audioUrl == null) {
            // Unlike playAudio, a null URL is reported to the callback as an error.
            callback?.onError()
            return
        }
        try {
            if (null == player) {
                player = MediaPlayer()
                player?.setDataSource(audioUrl)
                player?.prepareAsync()
                player?.setOnPreparedListener { mp -> notifyPrepared(callback, mp) }
                player!!.setOnErrorListener { mp, what, extra ->
                    handleError(
                        callback, mp,
                        what,
                        extra
                    )
                }
                player?.setOnCompletionListener { mp ->
                    handleCompletion(
                        callback,
                        mp
                    )
                }
            } else {
                if (player?.isPlaying == true) {
                    player?.stop()
                }
                player?.release()
                player = null
                playAudioWithCallback(audioUrl, callback)
            }
        } catch (e: IOException) {
            if (CommonUtil.isDebug)
                Timber.e("Exception caught in playAudio %s", e.message)
            callback?.onError()
            player = null
        }
    }

    /**
     * Does nothing when no player exists. Stop is called only while playing, and release runs
     * either way.
     */
    fun stopAudio() {
        if (player?.isPlaying == true) {
            player?.stop()
        }
        player?.release()
        player = null
    }
}
