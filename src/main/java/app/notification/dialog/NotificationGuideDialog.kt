/*
 * Shows a full-screen dialog that pages through a list of tour notifications and records what the
 * user chose for each one. The host calls setGuideList before the dialog is shown; onCreateView
 * loads the stored status JSON that saveNotificationStatus later updates and saves. onViewCreated
 * either starts the first auto-start tour at once with the content hidden, or binds the current
 * tour. bindTour fills the views and wires the buttons. "Guide me" fetches the tour steps, and
 * openTour then hands them to the tutorial view or to PlayerService. The companion flag reports
 * whether an instance is between onCreate and onDestroyView.
 */
package app.notification.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.analytics.AppUtils
import app.analytics.ExoPlayerHelper
import app.analytics.PlaybackStateListener
import app.analytics.TourStepsHolder
import app.net.api.ApiClient2
import app.player.tour.callback.TourCallback
import app.ui.player.views.PlayerViewUtils
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import org.json.JSONObject
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import timber.log.Timber

class NotificationGuideDialog : DialogFragment() {
    lateinit var mAppSessionManager: AppSessionManager
    /**
     * Tours still waiting for an answer; removeCurrentTour shrinks it as the user acts on each
     * one, and the dialog dismisses itself when it runs out.
     */
    private var guideList = mutableListOf<Tour>()
    /**
     * Position of the bound tour in guideList; showNextTour and showPreviousTour keep it within 0
     * until size - 1.
     */
    private var currentIndex: Int = 0
    private var player: SimpleExoPlayer? = null

    private var dismissable: Boolean = true
    /**
     * Map of tour_id to a JSON-encoded NotificationStatus string; it is assigned in onCreateView,
     * so saveNotificationStatus works only after the view exists.
     */
    private lateinit var mNotificationsJSON: JSONObject

    private val tv_notification_preview_guide_title get() = view?.findViewById<TextView>(R.id.tv_notification_preview_guide_title)
    private val exo_videoNotification_view get() = view?.findViewById<PlayerView>(R.id.exo_videoNotification_view)
    private val tv_notification_preview_dont_show_again get() = view?.findViewById<TextView>(R.id.tv_notification_preview_dont_show_again)
    private val tv_notification_preview_watch_later get() = view?.findViewById<TextView>(R.id.tv_notification_preview_watch_later)
    private val tv_notification_preview_title get() = view?.findViewById<TextView>(R.id.tv_notification_preview_title)
    private val iv_notification_bell get() = view?.findViewById<ImageView>(R.id.iv_notification_bell)
    private val tv_notification_preview_guideMe get() = view?.findViewById<TextView>(R.id.tv_notification_preview_guideMe)
    private val ivNotificationPrevious get() = view?.findViewById<ImageView>(R.id.ivNotificationPrevious)
    private val ivNotificationNext get() = view?.findViewById<ImageView>(R.id.ivNotificationNext)
    private val progress_bar get() = view?.findViewById<View>(R.id.progress_bar)
    private val ipsdkProgressbarView get() = view?.findViewById<View>(R.id.ipsdkProgressbarView)

    companion object {
        // Lives in the companion object, so one flag is shared by every instance of the dialog.
        private var showing = false
        fun isGuideShowing() = showing

        fun setGuideShowing(isShowing: Boolean) {
            showing = isShowing
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showing = true
        // A dialog the system recreates (for example on rotation) gets its tours back from the saved state.
        savedInstanceState?.getString("guideList")?.let { guideList = Gson().fromJson(it, Array<Tour>::class.java).toMutableList() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the tours are saved; currentIndex is not, so a recreated dialog starts again at
        // index 0.
        outState.putString("guideList", Gson().toJson(guideList))
    }

    /**
     * Listeners are set again on every bind, so each button acts on the tour bound last.
     */
    private fun bindTour(tour: Tour) {
        tv_notification_preview_guide_title?.text = tour.tour_title

        // Views are put back to their default state first, because the same views are reused as
        // the user pages between tours.
        exo_videoNotification_view?.visibility = View.GONE
        tv_notification_preview_dont_show_again?.visibility = View.VISIBLE
        tv_notification_preview_watch_later?.visibility = View.VISIBLE

        tv_notification_preview_watch_later?.text = getString(R.string.player_string_watch_later)
        tv_notification_preview_title?.gravity = Gravity.CENTER
        iv_notification_bell?.visibility = View.VISIBLE
        tv_notification_preview_guideMe?.visibility = View.VISIBLE

        // Stops the previous tour's video before this tour may start its own.
        releasePlayer()
        val settingsJson: String? = tour.tour_settings
        val settings = CommonUtil.getTourSettings(settingsJson)
        updateNavArrows()
        settings.mobileNotificationSettings?.let { mobileNotiSettings ->

            if (mobileNotiSettings.isVideoNotification) {
                if (tour.video_url != null) {
                    exo_videoNotification_view?.visibility = View.VISIBLE
                    exo_videoNotification_view?.let { playVideo(it, tour.video_url) }
                    tv_notification_preview_guideMe?.visibility = View.GONE
                }
            }

            // With frequency enabled, a single "Close" button is shown, and its handler below
            // records dont_show_again rather than watch_later.
            if (mobileNotiSettings.isFrequencyEnabled) {
                tv_notification_preview_dont_show_again?.visibility = View.GONE
                tv_notification_preview_watch_later?.visibility = View.VISIBLE
                tv_notification_preview_watch_later?.text = "Close"
            }

        }

        tv_notification_preview_watch_later?.setOnClickListener {
            removeCurrentTour()

            if (settings.mobileNotificationSettings?.isFrequencyEnabled == true) {
                saveNotificationStatus(tour, "dont_show_again")

            } else {
                saveNotificationStatus(tour, "watch_later")
            }

        }

        tv_notification_preview_dont_show_again?.setOnClickListener {
            removeCurrentTour()
            saveNotificationStatus(tour, "dont_show_again")
        }


        tv_notification_preview_guideMe?.setOnClickListener {
            tv_notification_preview_guideMe?.let { guideMeButton -> disableView(guideMeButton) }

            saveNotificationStatus(tour, "dont_show_again")
            context?.let { currentContext ->

                fetchTourDetails(currentContext, guideList[currentIndex].tour_id)
            }
        }
    }

    /**
     * Starts from the stored status for this tour if one exists, so the display count builds up
     * across calls. For example, a stored count of 2 becomes 3. The whole map is then written back
     * through AppSessionManager.
     */
    private fun saveNotificationStatus(tour: Tour, action: String) {
        var notificationStatus = NotificationStatus()
        if (mNotificationsJSON.has(tour.tour_id)) {
            val gson = Gson()
            notificationStatus = gson.fromJson(mNotificationsJSON.optString(tour.tour_id), NotificationStatus::class.java)
        }
        if (action == "watch_later") {
            // 300000 ms, so the tour is marked to come back five minutes from now.
            notificationStatus.watchLaterTime = System.currentTimeMillis() + 300000
        }
        notificationStatus.notificationStatus = action
        notificationStatus.tourId = tour.tour_id
        notificationStatus.notificationDisplayCount = notificationStatus.notificationDisplayCount + 1
        mNotificationsJSON.put(tour.tour_id, Gson().toJson(notificationStatus))
        mAppSessionManager.saveNotificationStatusList(mNotificationsJSON.toString())

    }

    /**
     * Worked example: with [A, B, C] and index 2, C is removed and showPreviousTour binds B at
     * index 1. With index 0, removing A from [A, B] binds B at index 0, and removing the last tour
     * dismisses the dialog.
     */
    private fun removeCurrentTour() {
        guideList.removeAt(currentIndex)

        if (currentIndex == 0) {
            if (guideList.size > 0) {

                bindTour(guideList[currentIndex])
            } else {
                dismiss()
            }
        } else if (guideList.size > 0) {

            showPreviousTour()
        }

    }

    /**
     * Both arrows use the same pair of drawables, active or inactive. For example, with three
     * tours at index 0, "previous" is inactive and "next" is active.
     */
    private fun updateNavArrows() {
        if (currentIndex > 0) {
            ivNotificationPrevious?.setImageResource(R.drawable.ipsdk_ic_notification_forword_active)
        } else {
            ivNotificationPrevious?.setImageResource(R.drawable.ipsdk_notification_forward_inactive)
        }
        if (currentIndex < guideList.size - 1) {
            ivNotificationNext?.setImageResource(R.drawable.ipsdk_ic_notification_forword_active)
        } else {
            ivNotificationNext?.setImageResource(R.drawable.ipsdk_notification_forward_inactive)
        }
    }

    /**
     * The token is set on the shared API client before the request. The callback then either opens
     * the tour or turns "guide me" back on so the user can try again.
     */
    private fun fetchTourDetails(context: Context, tourId: String) {

        // Progress stays visible until the callback or the offline branch calls hideProgress.
        showProgress()
        if (AppUtils.hasInternetConnection(context)) {
            ApiClient2.getInstance(context)
                    ?.accessToken = mAppSessionManager.user.getAccesstoken()

            val playerStepListRepository = PlayerStepListRepository(context)

            playerStepListRepository.setPlayerStepListInterface(object : TourCallback {
                override fun onTourPosted(tour: TourPostTour) {
                    hideProgress()
                    openTour(context, tour)
                }

                override fun onTourError(errorMsg: String?) {
                    hideProgress()
                    Timber.e("message $errorMsg")
                    tv_notification_preview_guideMe?.let { enableView(it) }
                    // The auto-start dialog has its content hidden and cannot be cancelled, so it closes.
                    if (view?.visibility == View.GONE) dismiss()

                }
            })
            playerStepListRepository.loadSteps(tourId)
        } else {
            hideProgress()
            tv_notification_preview_guideMe?.let { enableView(it) }
            if (view?.visibility == View.GONE) dismiss()
        }
    }

    fun enableView(view: View) {
        view.isEnabled = true
        view.isClickable = true
    }

    fun disableView(view: View) {
        view.isEnabled = false
        view.isClickable = false
    }

    private fun hideProgress() {
        progress_bar?.visibility = View.GONE
        ipsdkProgressbarView?.isClickable = false
        ipsdkProgressbarView?.isFocusable = false
    }

    /**
     * Making the overlay clickable and focusable lets it take touches while a request is running;
     * hideProgress undoes this.
     */
    private fun showProgress() {
        progress_bar?.visibility = View.VISIBLE
        ipsdkProgressbarView?.isClickable = true
        ipsdkProgressbarView?.isFocusable = true
    }

    /**
     * Tours whose type contains "onboarding_tour" go to the SDK tutorial view. Any other tour
     * starts PlayerService and asks it to play the steps through a local broadcast.
     */
    private fun openTour(context: Context, tour: TourPostTour) {
        tv_notification_preview_guideMe?.let { enableView(it) }

        if (tour.tour_type.contains("onboarding_tour")) {
            PlayerSDKUtils.getInstance().showTutorialView(requireActivity(), Gson().toJson(tour))
            this.dismiss()
        } else {
            val startServiceIntent = Intent(context, PlayerService::class.java)
            // From Android O on, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent)
            } else {
                context.startService(startServiceIntent)
            }
            val intent = Intent("event_play_inline_guide")
            intent.putExtra("event_event", "event_play_inline_guide")
            intent.putExtra("event_source", "push_notification")

            // The steps travel through this holder rather than through the intent, and they are
            // stored before the broadcast is posted.
            TourStepsHolder.steps = tour.steps

            // The post keeps only the context and intent, so the broadcast still goes out about
            // one second after the dialog has already been dismissed.
            Handler(Looper.getMainLooper())
                    .postDelayed({ sendPlayIntent(context, intent) }, 1000)
            this.dismiss()
        }
    }

    private fun sendPlayIntent(context: Context, intent: Intent?) {
        AppUtils.sendLocalBroadcast(
                context,
                intent
        )
    }

    private fun playVideo(playerView: PlayerView, videoUrl: String) {
        player = ExoPlayerHelper.createPlayer(MGPlayerApplication.currentScreenActivity, playerView)
        player?.let { player ->
            val uri = Uri.parse(videoUrl + mAppSessionManager.user.getCdnSignature())


            ExoPlayerHelper.prepareMediaSource(
                    uri, MGPlayerApplication.currentScreenActivity, player, NoOpPlayerListener()
            )

        }

    }

    private fun pausePlayer() {
        player?.apply {
            playWhenReady = false
            playbackState
        }
    }

    /**
     * player is set to null after release, so a second call does nothing.
     */
    private fun releasePlayer() {
        player?.apply {
            release()
            player = null
        }
    }

    override fun getTheme(): Int {
        return R.style.PlayerFullScreenFragmentDialogTheme
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        // The user cannot dismiss the dialog with back or an outside tap; it closes only through
        // the buttons or after a tour is opened.
        isCancelable = false

        mAppSessionManager = AppSessionManager(context)

        mNotificationsJSON = mAppSessionManager.notificationStatusList

        return inflater.inflate(R.layout.ipsdk_notification_view, container, false)
    }

    /**
     * Alpha is out of 255: 225 gives a nearly opaque backdrop behind the visible content, and 30
     * gives a faint tint while an auto-start tour loads with the content hidden.
     */
    private fun setDimmed(dismisable: Boolean) {
        val colorDrawable = ColorDrawable(Color.BLACK)
        if (dismisable) {
            colorDrawable.alpha = 225
        } else {
            colorDrawable.alpha = 30
        }
        dialog?.window?.setBackgroundDrawable(colorDrawable)
    }

    private fun showNextTour() {
        // Does nothing at the last tour, which matches the inactive "next" arrow drawn by
        // updateNavArrows.
        if (currentIndex < guideList.size - 1) {
            currentIndex++
            bindTour(guideList[currentIndex])
        }
    }

    private fun showPreviousTour() {
        if (currentIndex > 0) {
            currentIndex--
            bindTour(guideList[currentIndex])
        }
    }

    /**
     * Shows the tour indicator again half a second later. If the indicator is not in the current
     * root view, the current activity is passed back through the app's lifecycle callback so it
     * can be set up again.
     */
    private fun notifyActivityStarted() {
        val playerViewUtils = PlayerViewUtils()
        val rootView = playerViewUtils.getRootView()
        // 4989 is the id of the tour indicator view
        val viewTourIndicator = rootView?.findViewById<View?>(4989)

        viewTourIndicator?.let { view ->
            Handler(Looper.getMainLooper()).postDelayed({
                view.visibility = View.VISIBLE
            }, 500)

        }
        if (viewTourIndicator == null) {
            val currentActivity = playerViewUtils.getCurrentActivity()
            val activityLifecycleCallbacks = MGPlayerApplication.activityLifecycleCallback
            if (currentActivity != null && activityLifecycleCallbacks != null) {
                activityLifecycleCallbacks.onActivityStarted(currentActivity)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (guideList.size > 0) {

            // Only the first auto-start tour is used. Its content is never shown, so it is marked
            // dont_show_again at once.
            val autoStartUrgentNotifications = mutableListOf<Tour>()

            for (tour in guideList) {
                val settingsJson: String? = tour.tour_settings
                val settings = CommonUtil.getTourSettings(settingsJson)

                if (settings.mobileNotificationSettings?.isAutoStartNotification == true) {
                    autoStartUrgentNotifications.add(tour)
                }
            }
            if (autoStartUrgentNotifications.size > 0) {
                setDimmed(false)
                // Hiding the root view is also how fetchTourDetails knows to dismiss this dialog
                // when the fetch fails.
                view.visibility = View.GONE
                context?.let { fetchTourDetails(it, autoStartUrgentNotifications[0].tour_id) }
                saveNotificationStatus(autoStartUrgentNotifications[0], "dont_show_again")
            } else {
                setDimmed(true)

                // currentIndex is 0 here, after setGuideList or a restore from saved state.
                bindTour(guideList[currentIndex])
            }

        }
        ivNotificationNext?.setOnClickListener {
            showNextTour()
        }

        ivNotificationPrevious?.setOnClickListener {
            showPreviousTour()
        }
        // The tour indicator is hidden while the dialog is open; onDestroyView restores it through
        // notifyActivityStarted.
        hideTooltipLater()
        hideProgress()

    }

    fun hideTooltipLater() {
        val playerViewUtils = PlayerViewUtils()
        val rootView = playerViewUtils.getRootView()
        // 4989 is the id of the tour indicator view
        val viewTourIndicator = rootView?.findViewById<View?>(4989)

        viewTourIndicator?.let { view ->
            Handler(Looper.getMainLooper()).post {
                view.visibility = View.GONE
            }

        }
    }

    /**
     * Must be called before the view is created, because onViewCreated reads the list once to pick
     * what to show.
     */
    fun setGuideList(guideList: MutableList<Tour>) {
        this.guideList = guideList
        currentIndex = 0
    }

    /**
     * Passed to prepareMediaSource, which requires a listener; this dialog does not react to any
     * playback state.
     */
    class NoOpPlayerListener : PlaybackStateListener {
        override fun onBuffering() {}
        override fun onReady() {}
        override fun onEnded() {}
        override fun onIdle() {}
    }

    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()

        showing = false
        // The indicator and tooltip come back only when no tour is playing in PlayerService.
        if (!PlayerService.isRunning()) {
            notifyActivityStarted()
            PlayerSDKUtils.getInstance().showTooltip(requireActivity())
        }
    }

}
