/*
 * Turns ExoPlayer state changes into calls on a PlaybackStateListener, one method per state. Any
 * unrecognised state is reported as ended, and the playWhenReady flag is ignored.
 */
package app.analytics

import com.google.android.exoplayer2.Player

/**
 * <h1>Exoplayer event adapter</h1>
 * can be used to get submitted player states
 * */
class PlayerStateAdapter(val listener: PlaybackStateListener) : Player.EventListener {

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> listener.onIdle()
            Player.STATE_BUFFERING -> listener.onBuffering()
            Player.STATE_READY -> listener.onReady()
            Player.STATE_ENDED -> listener.onEnded()
            else -> listener.onEnded()
        }
    }
}
