/*
 * Plays one tour video in a fragment and reports how long it was watched. onCreateView gathers the
 * context, session, API client and views, then shows a no-data layout when offline, or creates a
 * player for the URL given by setTourAndVideo. Player state callbacks drive the progress spinner.
 * Watch time runs from when the player is shown, or the fragment becomes visible again, until it
 * is hidden or destroyed. trackWatchTime turns that span into an analytics body, which is posted
 * on a new thread and handled on the main thread. setTourAndVideo has to run before onCreateView,
 * because the URL decides there between the player and the placeholder.
 */
package org.zenvenix.player.feature.details.fragment

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.analytics.AnalyticsBuilder
import app.analytics.AppUtils
import app.analytics.ExoPlayerHelper
import app.analytics.PlaybackStateListener
import app.analytics.SdkUtils
import app.net.api.PlayerRestManager
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * A simple [Fragment] subclass.
 * Use the [PlayerVideoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PlayerVideoFragment : Fragment(), View.OnClickListener, View.OnTouchListener {
    private var playerView: PlayerView? = null
    var mediaController: MediaController? = null
    private var progressBar: ProgressBar? = null
    private var exitImageView: ImageView? = null
    private var noDataLayout: ConstraintLayout? = null

    private var textView: TextView? = null
    private var retryCount: Int = 0
    private var bufferedPosition = 0
    /**
     * Marker value checked in onCreateView; while the URL stays "no_url", no player is created.
     */
    private var videoUrl = "no_url"

    /**
     * Epoch milliseconds. A value of 0 means no span has started, and trackWatchTime sends nothing
     * while it is 0.
     */
    var startTime: Long = 0
    var endTime: Long = 0
    private var sessionManager: AppSessionManager? = null
    private var apiClient: PlayerRestManager? = null
    private var activity: Activity? = null
    var streamUrl: String? = null
    private var player: SimpleExoPlayer? = null
    var lastPosition = -1
    private var loaded = false
    /**
     * Tracks the last visibility hint; onDestroy reports watch time only while this is true.
     */
    var visibleToUser = false


    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The watch-time span starts right after the player is created or rebound.
     */
    private fun showPlayer(view: View) {
        playerView!!.visibility = View.VISIBLE
        noDataLayout!!.visibility = View.GONE
        initPlayer()
        startTime = System.currentTimeMillis()


    }

    private fun showNoData() {
        playerView!!.visibility = View.GONE
        noDataLayout!!.visibility = View.VISIBLE
    }

    private fun initPlayer() {
        // The player is created only once, until releasePlayer sets it back to null. Later calls
        // bind it to the current player view.
        if (player == null) {
            // appContext and playerView must already be set by onCreateView, or these !!
            // assertions throw.
            player = ExoPlayerHelper.createPlayer(appContext!!, playerView!!)
            ExoPlayerHelper.prepareMediaSource(
                mUri = Uri.parse(videoUrl),
                context = appContext!!,
                player = player!!,
                listener = object : PlaybackStateListener {
                    override fun onIdle() {
                        progressBar!!.visibility = View.GONE
                    }

                    override fun onEnded() {
                        progressBar!!.visibility = View.GONE
                    }

                    override fun onBuffering() {
                        progressBar!!.visibility = View.VISIBLE
                    }

                    override fun onReady() {
                        progressBar!!.visibility = View.GONE
                        loaded = true
                    }
                })
        } else {
            playerView!!.player = player
        }
    }

    private fun releasePlayer() {
        if (player != null) {
            player!!.release()
            player = null
        }
    }

    /**
     * Setting playWhenReady to false pauses without releasing, so playback can resume from the
     * same position.
     */
    private fun pausePlayerQuietly() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
        }
    }

    /**
     * Reports only when a tour is set and a start time exists. endTime is always now, so a start
     * of 1000 and a current time of 31000 send a span of 30000 ms.
     */
    private fun trackWatchTime() {
        if (tour != null) {
            endTime = System.currentTimeMillis()
            if (startTime != 0L && endTime != 0L) {
                sendWatchEvent(startTime, endTime)
            }
        }
    }

    private fun sendWatchEvent(startTime: Long, endTime: Long) {
        val sessionMgr = sessionManager
        val logActivity = activity
        val logTour = tour
        val applicationId = logTour?.application_id
        val analyticsBuilder = AnalyticsBuilder.getOrCreateInstance()
        var body: InsightAnalyticsPushClientBody? = null
        // A body is built only if all five values are non-null. Otherwise body stays null, logBody
        // still receives null, and nothing is posted.
        if (sessionMgr != null && logActivity != null && logTour != null && applicationId != null && analyticsBuilder != null) {
            body = analyticsBuilder.createGuideBody(
                appSessionManager = sessionMgr,
                context = logActivity,
                type = "video",
                guideId = tour?.tour_id.toString(),
                applicationId, startTime, endTime,
                eventType= "mi_showme_play"
            )
        }
        appContext?.let { SdkUtils.logBody(it, body) }
        if(body!=null){
            postAnalytics(body)
        }
    }

    private fun postAnalytics(body: InsightAnalyticsPushClientBody) {

        // Each call subscribes on a fresh thread and delivers the result to
        // AnalyticsResponseSubscriber on the main thread. The safe calls skip subscribing when
        // postPushEvent returns null, and the !! throws if onCreateView has not run.
        apiClient!!
            .postPushEvent(
                "https://v3-analytics.example/event/v1/push/",
                body)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(AnalyticsResponseSubscriber())
    }

    override fun onDestroy() {
        super.onDestroy()
        // A hidden fragment has already reported in setUserVisibleHint, so only a still-visible
        // one reports here, before the player is released.
        if (visibleToUser){
            trackWatchTime()
        }
        releasePlayer()
    }

    fun pausePlayer() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState

        }
    }


    private fun onExitClicked(view: View) {
    }


    /**
     * The tour is stored in the companion, where every instance reads it, and the URL is stored on
     * this instance.
     */
    fun setTourAndVideo(context: Context?, tourPostTour: TourPostTour?, videoURL: String) {
        tour = tourPostTour
        videoUrl = videoURL
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.ipsdk_fragment_video_sample, container, false)
        val fragmentActivity: FragmentActivity? = getActivity()
        appContext = fragmentActivity?.applicationContext
        activity = fragmentActivity
        sessionManager = AppSessionManager(fragmentActivity)
        apiClient = PlayerRestManager.getInstance(appContext)
        playerView = view.findViewById(R.id.videoFullScreenPlayer)
        // The previous and next controls are hidden, since the fragment plays a single video.
        view.findViewById<View>(R.id.exo_prev).visibility = View.GONE
        view.findViewById<View>(R.id.exo_next).visibility = View.GONE

        noDataLayout = view.findViewById(R.id.view_no_data)
        progressBar = view.findViewById(R.id.spinnerVideoDetails)
        exitImageView = view.findViewById(R.id.imageViewExit)
        if (exitImageView != null) exitImageView!!.setOnClickListener({ onExitClicked(it) })
        // When offline, the placeholder is shown and no player is created, even if a URL was set.
        if (!AppUtils.hasInternetConnection(appContext)) {
            showNoData()
            progressBar?.visibility = View.GONE
        } else {
            // Without a URL, the spinner is hidden and the placeholder shown, but no player is
            // created, so no watch-time span starts.
            if (videoUrl == "no_url") {
                progressBar?.visibility = View.GONE
                noDataLayout?.visibility = View.VISIBLE
                playerView?.visibility = View.VISIBLE
            } else {
                showPlayer(view)
            }
        }
        return view
    }


    override fun onPause() {
        super.onPause()
        // Pauses without releasing, so the same player can be rebound when the view comes back.
        pausePlayer()

    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Showing the fragment again restarts the watch time of a player already shown; hiding it
        // pauses playback and reports the watch time since then.
        if (isVisibleToUser) {
            visibleToUser = true
            if (player != null) startTime = System.currentTimeMillis()
            if (loaded) {
            }
        } else {
            // Clearing the flag before reporting stops onDestroy from sending the same span again.
            visibleToUser = false
            pausePlayer()
            trackWatchTime()
        }

    }

    override fun onClick(v: View) {}

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    fun findCachedView(id: Int): View? {
        // Searches the fragment's view, which is null before onCreateView and after the view is
        // destroyed; in those cases only cached entries are returned.
        return viewCache[id] ?: view?.findViewById<View?>(id)?.also { viewCache[id] = it }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so the map is emptied with it.
        clearViewCache()
    }
    companion object {
        /**
         * Shared by all instances and set in onCreateView to the application context.
         */
        var appContext: Context? = null
        /**
         * Held in the companion, so setTourAndVideo on one instance changes the tour that every
         * instance reports.
         */
        private var tour: TourPostTour? = null

        /**
         * Returns a fragment with no URL or tour; setTourAndVideo supplies both.
         */
        @JvmStatic
        fun newInstance(): PlayerVideoFragment {
            return PlayerVideoFragment()
        }
    }
}
