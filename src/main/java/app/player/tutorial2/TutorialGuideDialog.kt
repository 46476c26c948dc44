/*
 * Shows a tour's tutorial steps one at a time in a full-screen, non-cancelable dialog, where each
 * step is a video, an image, a text or a PDF chosen by the stepType in its JSON step settings.
 * setTour must be called before the view is created; onViewCreated then shows the first step from
 * the tour or, when the tour carries none, fetches them through PlayerStepListRepository. Every
 * step change goes through showStep, which releases the previous video, relabels the buttons,
 * sizes the container and hands off to a per-type method that switches which content view is
 * visible. A static flag marks the dialog as open from onCreate to onDestroyView, and onDestroy
 * sends one analytics call recording whether the last step was reached.
 */
package app.player.tutorial2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import app.analytics.AppUtils
import app.analytics.ExoPlayerHelper
import app.analytics.FileDownloader
import app.analytics.ImageLoader
import app.analytics.PlaybackStateListener
import app.net.api.ApiClient2
import app.player.tour.callback.TourCallback
import app.ui.player.views.PlayerViewUtils

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson

import java.io.InputStream

import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.restapi.model.TutorialStepSettings
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication

import timber.log.Timber

internal class TutorialGuideDialog : DialogFragment() {

    /**
     * Index into steps of the step on screen; it is reset to 0 in onViewCreated and moved only by
     * nextStep and previousStep, which keep it inside 0..steps.size-1 before calling showStep.
     */
    private var currentStepIndex: Int = 0

    companion object {
        /**
         * Lives in the companion object, so it is one flag shared by every instance in the
         * process; isShowing reports it between onCreate and onDestroyView.
         */
        private var showing = false
        fun isShowing(): Boolean {
            return showing
        }

        fun setShowing(value: Boolean) {
            this.showing = value
        }
    }

    /**
     * Supplies the full-screen style that DialogFragment applies when it builds the dialog.
     */
    override fun getTheme(): Int {
        return R.style.PlayerFullScreenFragmentDialogTheme
    }


    fun View.disableView() {
        this.isEnabled = false
        this.isClickable = false
    }

    fun View.enableView() {
        this.isEnabled = true
        this.isClickable = true
    }

    // Enables a navigation button and shows it at full opacity
    private fun View.enableButton() {
        this.isClickable = true
        this.isEnabled = true
        this.alpha = 1.0f
    }

    // Disables a navigation button and dims it
    private fun View.disableButton() {
        this.isClickable = false
        this.isEnabled = false
        this.alpha = 0.3f
    }

    /**
     * Starts empty and is filled by setTour or by the repository callback in loadSteps; the
     * counter text, the button logic and onDestroy all read its size.
     */
    private var steps: MutableList<TourSteps> = ArrayList()
    /**
     * Null except between playVideo creating a player and releasePlayer clearing it.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * lateinit, so onViewCreated or onDestroy running before setTour throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tour: Tour
    /**
     * Gap handed to PDFView.spacing between rendered PDF pages.
     */
    private val pageSpacing = 10
    lateinit var sessionManager: AppSessionManager
    private var guideEvent: LogGuideEvent? = null
    /**
     * These two are overwritten by every showStep, so onDestroy reports the values of the last
     * step shown: inline with create_tutorial_guide for video, image and text, or pdf with
     * upload_tutorial_guide_same_tab for a PDF.
     */
    private var displayMode = "inline"
    private var analyticsEvent = "create_tutorial_guide"
    private var autoPlay = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showing = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.ipsdk_tutorial_view, container, false)
        // The transparent window background leaves only the layout's own container visible over
        // the screen behind.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back press and outside taps no longer close the dialog; it closes only through dismiss()
        // from the close icon, the Close label or a load error.
        isCancelable = false
        // Created before any step is shown, because the image, video and PDF paths append its
        // cdnSignature to their URLs.
        sessionManager = AppSessionManager(context)
        // Stays null without an activity; every later use goes through ?. so the step events and
        // the analytics call are then skipped.
        guideEvent = activity?.let { LogGuideEvent(it) }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.btTutorialNext)?.setOnClickListener {
            // The label decides the action: updateNavigationButtons sets the close string on the
            // last step, or when there is only one, so the same button then dismisses instead of
            // advancing.
            if (requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).text == getString(R.string.player_close)) {
                dismiss()
            } else {
                nextStep()
            }
        }


        requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious)?.setOnClickListener {
            previousStep()
        }


        requireView().findViewById<AppCompatImageView>(R.id.iv_TutorialClose)?.setOnClickListener {
            dismiss()
        }


        // Reset before either branch so that both the local path and the loadSteps callback start
        // from the first step.
        currentStepIndex = 0
        // This checks tour.steps but indexes steps; setTour copies tour.steps into steps whenever
        // it is non-empty, so the two agree here.
        if (tour.steps != null) {
            if (tour.steps.size > 0) {
                showStep(steps[currentStepIndex])
                scheduleTooltipHide()
                return
            }
        }

        // The tour has no steps, so they are fetched; the dialog shows only a spinner until the
        // callback arrives.
        loadSteps(requireActivity(), tour.tour_id)
        // Called on both paths, so the tooltip is hidden whenever the guide opens.
        scheduleTooltipHide()
    }

    private fun showStep(step: TourSteps) {
        // Releasing first stops a previous video step's player before the next content appears,
        // whatever its type.
        releasePlayer()
        updateNavigationButtons()

        // The counter is 1-based: index 1 of 3 steps shows "Step :  2/3".
        view?.findViewById<AppCompatTextView>(R.id.tvStepCount)?.text =
            "Step :  " + (currentStepIndex + 1) + "/" + steps.size
        // step_settings is a JSON string per step; its stepType picks the branch below, and
        // stepWidth and stepHeight are percentages.
        val stepSettings =
            Gson().fromJson(step.step_settings, TutorialStepSettings::class.java)
        requireView().findViewById<AppCompatTextView>(R.id.tvTutorialTitle).text =
            getString(R.string.ipsdk_tutorial_guide)
        val statusBarHeight: Int = CommonUtil.getStatusBarHeight(requireActivity())
        // The width is a percentage of the screen width and the height a percentage of the screen
        // height minus the status bar, with integer division: on a 1080 by 2340 screen with a 60
        // px status bar, 80 and 50 give 864 by 1140.
        val width: Int =
            ((CommonUtil.getScreenWidth(requireActivity()) * stepSettings.stepWidth.toInt()) / 100)
        val height: Int =
            (((CommonUtil.getScreenHeight(requireActivity()) - statusBarHeight) * stepSettings.stepHeight.toInt()) / 100)
        val params = FrameLayout.LayoutParams(width, height)
        params.gravity = Gravity.CENTER
        // PDF steps keep the container's current size; every other type gets the computed size,
        // centered.
        if (stepSettings.stepType != "pdf") {
            view?.findViewById<ConstraintLayout>(R.id.mainViewContainer)
                ?.setLayoutParams(params)
            displayMode = "inline"
            analyticsEvent = "create_tutorial_guide"
        } else {
            displayMode = "pdf"
            analyticsEvent = "upload_tutorial_guide_same_tab"
        }
        // A stepType outside these four leaves the content views as the previous step set them.
        if (stepSettings.stepType == "video") {
            showVideoStep(step)
        } else if (stepSettings.stepType == "image") {
            showImageStep(step)
        } else if (stepSettings.stepType == "text") {
            showTextStep(step.step_description)
        } else if (stepSettings.stepType == "pdf") {
            requireView().findViewById<AppCompatTextView>(R.id.tvTutorialTitle).text = getString(R.string.ipsdk_pdf_view)
            showPdfStep(stepSettings.pdfUrl)
        }

        // Called on every showStep, so steps revisited through Previous are passed to the event
        // log again.
        guideEvent?.addEventData(step.step_id, step.step_title, step.step_order)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showPdfStep(pdfUrl: String) {
        // The PDF view replaces all other content, and the counter and both navigation buttons are
        // set to GONE; nothing in this class sets them back to visible, so after a PDF step the
        // close icon is the remaining control.
        view?.findViewById<PDFView>(R.id.wvTutorialView)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.visibility = View.GONE
        view?.findViewById<PlayerView>(R.id.exo_videoTutorial_view)?.visibility = View.GONE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.visibility =
            View.GONE
        view?.findViewById<AppCompatTextView>(R.id.tvStepCount)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btTutorialPrevious)?.visibility =
            View.GONE
        view?.findViewById<AppCompatButton>(R.id.btTutorialNext)?.visibility =
            View.GONE
        showProgress()

        // The listener either renders the stream or takes the error path; on success the spinner
        // stays until PDFView's onLoad hides it.
        val downloader = FileDownloader(object : FileDownloader.DownloadListener {
            override fun onDownloaded(input: InputStream?) {
                // A file that arrives after the view is gone (the user closed the guide) is not shown.
                if (input != null && view != null) {
                    // Pages are spaced by pageSpacing and fitted to both width and height, with a
                    // draggable scroll handle; a render error goes through showLoadError, which
                    // also closes the dialog.
                    requireView().findViewById<PDFView>(R.id.wvTutorialView).fromStream(input)
                        .spacing(pageSpacing)
                        .pageFitPolicy(FitPolicy.BOTH)
                        .scrollHandle(DefaultScrollHandle(requireActivity())).onError {
                            showLoadError()
                            hideProgress()
                        }.onLoad {
                            hideProgress()
                        }
                        .load()
                } else if (dialog?.isShowing == true) {
                    // A non-200 answer (or the null that follows onError, which has then already closed the dialog)
                    hideProgress()
                    showLoadError()
                }
            }

            override fun onError() {
                // Called on the downloader's worker thread: the views and the Toast are touched on the main thread.
                Handler(Looper.getMainLooper()).post {
                    hideProgress()
                    if (view != null) showLoadError()
                }
            }
        })
        // The session's CDN signature is appended straight onto pdfUrl, the same way the image and
        // video URLs are built.
        downloader.download("$pdfUrl${sessionManager.user.cdnSignature}")
    }

    /**
     * Uses requireContext, so it must run while the fragment is attached; it ends the whole guide,
     * not just the failed step.
     */
    private fun showLoadError() {
        Toast.makeText(requireContext(), getText(R.string.error_loading_file), Toast.LENGTH_LONG)
            .show()
        dismiss()
    }


    private fun showVideoStep(step: TourSteps) {
        view?.findViewById<PDFView>(R.id.wvTutorialView)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.visibility = View.GONE
        view?.findViewById<PlayerView>(R.id.exo_videoTutorial_view)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.text = step.step_description

        val playerView = requireView().findViewById<PlayerView>(R.id.exo_videoTutorial_view)
        // The description is set above before playback starts, and requireView throws if the view
        // is already gone.
        playVideo(playerView, step.step_video_url)
    }


    private fun showTextStep(description: String) {
        // A text step loads nothing, so a spinner left over from an earlier step is hidden first.
        hideProgress()
        view?.findViewById<PDFView>(R.id.wvTutorialView)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.visibility = View.GONE
        view?.findViewById<PlayerView>(R.id.exo_videoTutorial_view)?.visibility =
            View.GONE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.text = description
    }

    private fun showImageStep(step: TourSteps) {

        view?.findViewById<PDFView>(R.id.wvTutorialView)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.visibility = View.VISIBLE
        view?.findViewById<PlayerView>(R.id.exo_videoTutorial_view)?.visibility =
            View.GONE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.visibility =
            View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.text = step.step_description
        // The spinner is hidden only in onLoaded.
        showProgress()
        ImageLoader.load(
            requireActivity(),
            step.image_url + sessionManager.user.cdnSignature,
            requireView().findViewById<AppCompatImageView>(R.id.iv_tutorialImage),
            object : ImageLoader.ImageLoadCallback {
                override fun onLoaded(bitmap: Bitmap) {
                    // view?. drops a bitmap that arrives after the dialog's view was destroyed.
                    view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)
                        ?.setImageBitmap(bitmap)
                    hideProgress()
                }
            })
    }

    /**
     * Sets the label and state of both buttons from currentStepIndex and steps.size; with 3 steps,
     * index 0 gives Next with Previous dimmed, index 1 enables both, and index 2 labels Next as
     * Close with Previous enabled. With an empty list neither branch matches and the buttons keep
     * their state.
     */
    private fun updateNavigationButtons() {
        // Only 1 Steps
        if (steps.size == 1) {
            requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).enableButton()
            requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).text = getString(R.string.player_close)
        } else {
            // Show "next" button if not on the last step
            if (currentStepIndex < steps.size - 1) {
                requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).text = getString(R.string.ipsdk_next)
                if (currentStepIndex == 0) {
                    requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).enableButton()
                    requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).disableButton()
                } else {
                    requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).enableButton()
                    requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).enableButton()
                }

            } else if (currentStepIndex <= steps.size - 1) {
                requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).enableButton()
                requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).text = getString(R.string.player_close)
                requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).enableButton()
            }
        }
    }

    private fun loadSteps(context: Context, tourId: String) {
        showProgress()
        // Offline, no request is made and the spinner is hidden, leaving an empty dialog that only
        // the close icon can leave.
        if (AppUtils.hasInternetConnection(context)) {
            // The session's access token is set on the ApiClient2 instance before the repository
            // issues its request.
            ApiClient2.getInstance(context)
                ?.accessToken = sessionManager.user.accesstoken
            val playerStepListRepository = PlayerStepListRepository(context)
            playerStepListRepository.setPlayerStepListInterface(object : TourCallback {
                override fun onTourPosted(tourPostTour: TourPostTour) {
                    // currentStepIndex is still 0 here, because onViewCreated resets it before
                    // loading. An empty result, or one arriving after the view is gone, shows nothing.
                    steps = tourPostTour.steps as MutableList<TourSteps>
                    if (steps.size > 0 && view != null) {
                        showStep(steps[currentStepIndex])
                    }
                    hideProgress()
                }

                // A failure is only logged; the dialog stays open with no step shown.
                override fun onTourError(msg: String?) {
                    Timber.e("message $msg")
                    hideProgress()
                }
            })

            // The callback is registered above first, so the result of this request reaches it.
            playerStepListRepository.loadSteps(tourId)
        } else {
            hideProgress()
        }
    }


    /**
     * Builds the player on MGPlayerApplication.currentScreenActivity rather than on this
     * fragment's context and prepares the signed URL; buffering and ready events drive the shared
     * spinner.
     */
    private fun playVideo(playerView: PlayerView, url: String) {
        // The player is kept in a field so that showStep and onDestroyView can release it and onPause can pause it.
        player = ExoPlayerHelper
            .createPlayer(MGPlayerApplication.currentScreenActivity, playerView)
        player?.let {
            val uri: Uri = Uri.parse(url + sessionManager.user.cdnSignature)
            ExoPlayerHelper
                .prepareMediaSource(uri, MGPlayerApplication.currentScreenActivity, it,
                    object : PlaybackStateListener {
                        override fun onBuffering() {
                            showProgress()
                        }

                        override fun onReady() {
                            hideProgress()
                        }

                        // Idle and ended need no change, so the spinner stays as the last
                        // buffering or ready event left it.
                        override fun onIdle() {

                        }

                        override fun onEnded() {

                        }


                    })
        }
    }


    /**
     * Both spinner helpers use view?., so callbacks that arrive after the view is destroyed do
     * nothing.
     */
    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }


    /**
     * Only pauses; the player is kept until showStep or onDestroyView releases it.
     */
    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    private fun pausePlayback() {
        // Setting playWhenReady to false pauses ExoPlayer while keeping its position and buffer.
        player?.let {
            // Pause the playback
            it.playWhenReady = false
            it.playbackState
        }
    }


    private fun releasePlayer() {
        player?.let {
            it.release()
            // Clearing the field makes a second call do nothing, since showStep and onDestroyView
            // can both run on the same player.
            player = null
        }
    }

    private fun setDialogBackgroundAlpha(isFullscreen: Boolean) {
        val drawable: Drawable = ColorDrawable(Color.BLACK)
        if (isFullscreen) {
            drawable.alpha = 225
        } else {
            drawable.alpha = 30
        }
        dialog?.window?.setBackgroundDrawable(drawable)
    }

    private fun nextStep() {
        // The bound keeps the index within steps, so a tap on the last step has no effect here.
        if (currentStepIndex < steps.size - 1) {
            currentStepIndex++
            showStep(steps[currentStepIndex])
        }
    }

    private fun previousStep() {
        // At index 0 nothing happens, which matches the dimmed Previous button.
        if (currentStepIndex > 0) {
            currentStepIndex--
            showStep(steps[currentStepIndex])
        }
    }


    /**
     * Releases the video player and clears the static flag so that another guide can open. The
     * tooltip is restored only when PlayerService is not running.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()
        showing = false
        if (!PlayerService.isRunning()) {
            scheduleTooltipShow()
            PlayerSDKUtils.getInstance().showTooltip(requireActivity())
        }
    }

    // Function to show the tooltip
    private fun scheduleTooltipShow() {
        val playerViewUtils = PlayerViewUtils()
        val rootView = playerViewUtils.getRootView()
        val tooltipView = rootView?.findViewById<View>(4989)
        if (tooltipView != null) {
            // The view is made visible after 500 ms on the main thread, through the reference
            // captured here.
            Handler(Looper.getMainLooper()).postDelayed({
                tooltipView.visibility = View.VISIBLE // Show the tooltip
            }, 500)
        }
        // When the view with id 4989 is not in the current root, onActivityStarted of the
        // application's lifecycle callback is replayed for the current activity instead.
        if (tooltipView == null) {
            playerViewUtils.getCurrentActivity()?.let {
                MGPlayerApplication.activityLifecycleCallback?.onActivityStarted(it)
            }
        }
    }

    // Function to hide the tooltip
    private fun scheduleTooltipHide() {
        val playerViewUtils = PlayerViewUtils()
        val rootView = playerViewUtils.getRootView()
        val tooltipView = rootView?.findViewById<View>(4989)
        if (tooltipView != null) {
            // Posted to the main looper, so the change runs on the main thread whichever thread
            // calls.
            Handler(Looper.getMainLooper()).post {
                tooltipView.visibility = View.GONE // Hide the tooltip
            }
        }
    }

    /**
     * Must run before the view is created, because onViewCreated reads tour. Steps are copied into
     * a new mutable list only when the tour has some; otherwise steps keeps its current value and
     * onViewCreated falls back to loadSteps.
     */
    fun setTour(tour: Tour) {
        this.tour = tour
        if (!this.tour.steps.isNullOrEmpty()) this.steps = this.tour.steps.toMutableList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // True when the last step is on screen: with 4 steps, index 3 sends 1 and index 1 sends 0.
        // With no steps, size - 1 is -1 and 0 is sent.
        val backToHome = steps.size - 1 == currentStepIndex
        // Reads tour_id and application_id, so tour must be set; it reports the displayMode and
        // analyticsEvent of the last step shown.
        guideEvent?.callAnalyticsAPI(
            if (backToHome) 1 else 0,
            tour.tour_id,
            tour.application_id,
            "mi_tutorial_guide_play",
            displayMode,
            analyticsEvent
        )
    }

}
