/*
 * Hosts a step-by-step tour in a ViewPager, with a title toolbar, previous/next arrows, a
 * "current/total" counter, narration audio and a watch-time analytics event. Tour data lives in
 * companion fields filled by newInstance, so newInstance must run before the view is created;
 * initialize then builds the pager adapter from that data. Paging runs through PageChangeListener,
 * which writes the shared currentStep and refreshes the text and arrows. Visibility changes start
 * or stop narration, pause the current page and, when the fragment is hidden or destroyed, send
 * the visible interval through reportWatchTime and pushAnalytics.
 */
package app.slideshow

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.net.api.PlayerRestManager
import app.guide.fragment.BaseFragment
import app.tour.pager.TourStepsPagerAdapter
import app.analytics.AnalyticsBuilder
import app.analytics.AudioPlayerManager
import app.analytics.SdkUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SlideshowFragment : BaseFragment() {

    // UI Components
    private var toolbar: Toolbar? = null
    private var stepTitleView: AppCompatTextView? = null
    private var stepCountView: AppCompatTextView? = null
    private var backButton: AppCompatImageView? = null
    private var nextButton: AppCompatImageView? = null
    private var imagePager: ViewPager? = null

    // Core Logic
    private var context: Context? = null
    private var activity: Activity? = null
    private var sessionManager: AppSessionManager? = null
    private var apiClient: PlayerRestManager? = null
    private var narrationPlayer: AudioPlayerManager? = null
    /**
     * Built in initialize; playNarration and setUserVisibleHint only inspect pages while it is
     * non-null.
     */
    var pagerAdapter: TourStepsPagerAdapter? = null

    // State
    var visible = false
    /**
     * Stays at 0 until the fragment is first shown, and recordVisibleEnd skips reporting while it
     * is 0.
     */
    var visibleStartTime: Long = 0
    var visibleEndTime: Long = 0

    /**
     * These fields are shared by every SlideshowFragment instance, so each newInstance call
     * replaces the data that any existing instance reads.
     */
    companion object {
        private var tourSteps: List<TourSteps>? = null

        private var cdnSignature: String? = null

        /**
         * Written by the factory and by PageChangeListener; the arrow handlers and
         * updateNavButtons read it as the page now on screen.
         */
        private var currentStep: Int = 0

        private var title: String? = null

        private var tourName: String? = null

        fun newInstance(steps: List<TourSteps>?, signature: String?, step: Int, heading: String?): SlideshowFragment {
            tourSteps = steps
            cdnSignature = signature
            currentStep = step
            title = heading
            return SlideshowFragment()
        }

        /**
         * Only the tour name is set here; the steps, CDN signature, start step and title keep
         * whatever an earlier newInstance stored.
         */
        fun newInstanceWithName(name: String?): SlideshowFragment {
            tourName = name
            return SlideshowFragment()
        }
    }

    // ---------- Lifecycle ----------

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.ipsdk_fragment_slideshow_sample, container, false)

        initialize(root)
        setupToolbar()
        setupNavigationButtons()

        // The counter and title start at step 0 whatever currentStep holds; the listener corrects
        // them once the pager scrolls.
        updateStepText(0)
        loadScreenUrl(0)

        // The listener is attached only after this jump, so the jump itself does not run it.
        imagePager?.currentItem = currentStep
        narrationPlayer = AudioPlayerManager.obtainInstance(context)

        // With no title, narration waits until setUserVisibleHint(true) calls playNarration.
        if (title?.isNotEmpty() == true) {
            playNarration()
        }

        imagePager?.addOnPageChangeListener(PageChangeListener(this))

        // ---- Horizontal RecyclerView ----
        val recyclerView = root.findViewById<RecyclerView>(R.id.horizontal_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        return root
    }

    /**
     * Showing starts the timer and narration; hiding stops audio, pauses the current page and
     * reports the interval just ended.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visible = false

        if (isVisibleToUser) {
            visible = true
            visibleStartTime = System.currentTimeMillis()
            playNarration()
        } else {
            narrationPlayer?.stopAudio()

            // instantiateItem hands back the page fragment at the current position, so only that
            // page is paused: video pages through pausePlayer, image pages through onPause.
            if (pagerAdapter != null && imagePager != null && tourSteps!!.isNotEmpty()) {
                when (val fragment = imagePager!!.adapter!!.instantiateItem(imagePager!!, imagePager!!.currentItem) as Fragment) {
                    is PlayerVideoFragment -> fragment.pausePlayer()
                    is ImageSlideshowFragment -> fragment.onPause()
                }
            }

            visible = false
            recordVisibleEnd()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        narrationPlayer?.stopAudio()

        // A fragment already hidden has reported its interval in setUserVisibleHint, so it is
        // reported again only if still visible.
        if (visible) {
            recordVisibleEnd()
        }
    }

    // ---------- Initialization ----------

    private fun initialize(root: View) {
        activity = getActivity()
        context = activity
        sessionManager = AppSessionManager(activity)
        apiClient = PlayerRestManager.getInstance(context)

        imagePager = root.findViewById(R.id.imageViewPager)
        stepTitleView = root.findViewById(R.id.step_title)
        toolbar = root.findViewById(R.id.toolbar)
        stepCountView = root.findViewById(R.id.step_current_count)
        backButton = root.findViewById(R.id.iv_stepDetail_backPage)
        nextButton = root.findViewById(R.id.iv_stepDetail_NextPage)

        // Requires tourSteps and cdnSignature to be non-null, so newInstance must run before this
        // fragment's view is created, or the !! throws.
        pagerAdapter = TourStepsPagerAdapter(
            childFragmentManager,
            requireActivity(),
            tourSteps!!,
            cdnSignature!!
        )

        // A limit equal to the step count keeps every other step page within the retained range
        // around the current one.
        imagePager?.offscreenPageLimit = tourSteps!!.size
        imagePager?.adapter = pagerAdapter
    }

    // ---------- Toolbar ----------

    private fun setupToolbar() {
        // A null or empty title hides the whole toolbar; the text is still set on the hidden view.
        toolbar!!.visibility = if (!title.isNullOrEmpty()) View.VISIBLE else View.GONE
        toolbar!!.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)

        val tvTitle = toolbar!!.findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
        tvTitle.text = title

        toolbar!!.setNavigationOnClickListener { navigateBack() }
    }

    private fun navigateBack() {
        requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    // ---------- Navigation ----------

    private fun setupNavigationButtons() {
        backButton!!.setOnClickListener { onPreviousClick() }
        nextButton!!.setOnClickListener { onNextClick() }
    }

    private fun onPreviousClick() {
        // At step 0 the back arrow does nothing, so the pager is never asked for position -1.
        if (currentStep > 0) {
            imagePager!!.currentItem = currentStep - 1
        }
    }

    private fun onNextClick() {
        if (currentStep > -1) {
            imagePager!!.currentItem = currentStep + 1
        }
    }

    // ---------- Media ----------

    fun playNarration() {
        // Only image pages get narration; a video page at the current position plays nothing here.
        if (pagerAdapter != null && imagePager != null && tourSteps!!.isNotEmpty()) {
            val fragment = imagePager!!.adapter!!.instantiateItem(imagePager!!, imagePager!!.currentItem) as Fragment

            if (fragment is ImageSlideshowFragment && narrationPlayer != null && imagePager != null && tourSteps?.isNotEmpty() == true) {
                // The audio URL is step_audio followed by cdnSignature, in that order.
                narrationPlayer!!.playAudio(tourSteps!![imagePager!!.currentItem].step_audio + cdnSignature)
            }
        }
    }

    private fun loadScreenUrl(index: Int) {
        tourSteps?.let {
            if (it.isNotEmpty()) {
                it[index].screen_url
            }
        }
    }

    // ---------- UI State ----------

    private fun updateStepText(index: Int) {
        tourSteps?.let {
            // A step whose step_title is null leaves both the title and the counter as they were.
            // For index 2 of five steps the counter reads "3/5".
            if (it.isNotEmpty() && it[index].step_title != null) {
                stepTitleView!!.text = it[index].step_title
                stepCountView!!.text = "${index + 1}/${it.size}"
            }
        }
    }

    private fun updateNavButtons() {
        // With five steps, step 0 hides the back arrow and step 4 hides the next arrow; steps 1 to
        // 3 show both.
        backButton!!.visibility = if (currentStep == 0) View.GONE else View.VISIBLE
        nextButton!!.visibility =
            if (currentStep == tourSteps!!.size - 1) View.GONE else View.VISIBLE
    }

    // ---------- Analytics ----------

    private fun recordVisibleEnd() {
        // Example: shown at 1000 ms and hidden at 6000 ms, reportWatchTime(1000, 6000) runs.
        visibleEndTime = System.currentTimeMillis()

        if (visibleStartTime != 0L && visibleEndTime != 0L) {
            reportWatchTime(visibleStartTime, visibleEndTime)
        }
    }

    private fun reportWatchTime(start: Long, end: Long) {
        // The body is null when the session manager, activity, first step or analytics instance is
        // missing, and then nothing is pushed. The ids come from the first step, so the event
        // describes the tour as a whole, not the step on screen.
        val body = sessionManager?.let { manager ->
            activity?.let { host ->
                tourSteps?.firstOrNull()?.let { firstStep ->
                    AnalyticsBuilder.getOrCreateInstance()?.createGuideBody(
                        manager,
                        host,
                        "ppt",
                        firstStep.tour_id,
                        firstStep.application_id,
                        start,
                        end,
                        "mi_showme_play"
                    )
                }
            }
        }

        context?.let { SdkUtils.logBody(it, body) }

        if (body != null) {
            pushAnalytics(body)
        }
    }

    private fun pushAnalytics(body: InsightAnalyticsPushClientBody) {
        // The request runs on a new thread and its result is delivered on the main thread to
        // PushResponseSubscriber.
        apiClient!!.postPushEvent(
            "https://analytics.example/event/v1/push/",
            body
        )
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(PushResponseSubscriber())
    }

    // ---------- Callbacks ----------

    class PushResponseSubscriber : SingleSubscriber<PushClientApiResponse>() {

        /**
         * Only a "success" status with logging enabled reaches the response message.
         */
        override fun onSuccess(result: PushClientApiResponse?) {
            if ("success" == result?.status && CommonUtil.isLoggingEnabled) {
                result?.data?.message
            }
        }

        override fun onError(error: Throwable) {
        }
    }

    class PageChangeListener(private val fragment: SlideshowFragment) : ViewPager.OnPageChangeListener {

        /**
         * Writes the shared currentStep and refreshes the arrows; the counter text is refreshed in
         * onPageScrolled.
         */
        override fun onPageSelected(position: Int) {
            currentStep = position
            fragment.updateNavButtons()
        }

        /**
         * Runs repeatedly while a drag is under way, with position as the leftmost visible page,
         * so currentStep, the counter and the arrows can track the page being left until the
         * scroll settles.
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            fragment.updateStepText(position)
            fragment.loadScreenUrl(position)
            currentStep = position
            fragment.updateNavButtons()
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }
}
