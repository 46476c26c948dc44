/*
 * Builds an ExoPlayer bound to a PlayerView, loads a progressive media URI into it and forwards
 * playback states to a PlaybackStateListener. Call createPlayer first, then prepareMediaSource
 * with the player it returned. Both methods swallow exceptions and log them only in debug builds.
 */
package app.analytics

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import org.zenvenix.player.R
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

/**
 * <H1>Helper for Exoplayer</h1>
 * */
object ExoPlayerHelper {
    fun createPlayer(context: Context, playerView: PlayerView): SimpleExoPlayer? {
        var exoplayer:SimpleExoPlayer? = null
        try {
            // If building throws, the method returns null and the view is left unchanged.
            exoplayer = SimpleExoPlayer.Builder(context).build()
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            playerView.player = exoplayer
        } catch (e: Exception) {
            if (CommonUtil.isDebug)
                Timber.e("exception caught during player init %s", e.message)
        }

        return exoplayer
    }


    fun prepareMediaSource(
        mUri: Uri,
        context: Context,
        player: SimpleExoPlayer,
        listener: PlaybackStateListener
    ) {
        try {
            val dataSourceFactory =
                DefaultDataSourceFactory(context, context.getString(R.string.app_name))
            player.prepare(
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mUri))
            )
            // The player prepares and buffers but does not play until the caller sets
            // playWhenReady to true.
            player.playWhenReady = false
            // Each call adds another adapter, so preparing the same player twice reports every
            // state change to both listeners.
            player.addListener(PlayerStateAdapter(listener))
        } catch (e: Exception) {
            if (CommonUtil.isDebug)
                Timber.e("Exception caught in buildMediaSource %s", e.message)
        }
    }
}
