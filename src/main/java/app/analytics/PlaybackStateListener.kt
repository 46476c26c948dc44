package app.analytics

/**
 * <h1>Exoplayer playback state listener</h1>
 * can be used to get submitted player states
 * */
interface PlaybackStateListener {
    /**
     * Each method matches one ExoPlayer playback state, dispatched by PlayerStateAdapter.
     */
    fun onReady()
    fun  onEnded()
    fun onBuffering()
    fun onIdle()
}
