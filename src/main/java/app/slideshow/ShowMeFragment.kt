/*
 * Shows one tour as two tabs, a video page and a slideshow page, in a pager that the user moves
 * between by tapping tabs. onCreateView binds the views, reads the CDN signature from the session
 * user and sets up the toolbar. It then shows either a retry view or the content, depending on
 * connectivity. Loading runs the tour request on a new thread and fills the pager adapter on the
 * main thread, and the response decides which tab opens first. On every page change updateTabIcons
 * rebuilds both tab views, and onDestroyView cancels the request and empties the id-to-view cache.
 */
package app.slideshow

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment
import org.zenvenix.player.restapi.model.TourApiResponse
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.PlayerNonSwipeableViewPager
import app.analytics.AppUtils
import app.guide.fragment.BaseFragment
import app.net.api.PlayerRestManager
import app.tour.pager.TitledFragmentAdapter
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The tour id and title arrive through the constructor; mTourId must parse as an integer, because
 * showContent calls mTourId.toInt(), which throws NumberFormatException otherwise.
 */
@SuppressLint("ValidFragment")
class ShowMeFragment(private val mTourId: String, private val mTourTitle: String) : BaseFragment() {

    private var mTabLayout: TabLayout? = null
    private var mViewPager: PlayerNonSwipeableViewPager? = null
    private var mTourRepository: PlayerRestManager? = null
    private var mProgressBar: ProgressBar? = null
    private var pagerAdapter: TitledFragmentAdapter? = null
    /**
     * Set once in onCreateView from the session user and may be null; it is appended unchanged to
     * the video URL and also handed to SlideshowFragment.
     */
    private var cdnSignature: String? = null
    private var noInternetLayout: ConstraintLayout? = null
    private var retryButton: AppCompatButton? = null
    private var sessionManager: AppSessionManager? = null
    private var toolbar: Toolbar? = null
    private var toolbarTitle: AppCompatTextView? = null
    /**
     * Holds the running tour request so onDestroyView can cancel it; each loadTour call overwrites
     * it.
     */
    private var tourSubscription: Subscription? = null

    /**
     * Set to the hosting activity in onCreateView and used for connectivity checks, inflation and
     * the repository, so it is null before the first view is created.
     */
    var appContext: Context? = null
    /**
     * Hides tabs, pager and spinner and shows the retry layout; the retry button runs the
     * connectivity check again, so tapping while still offline lands back here.
     */
    private fun showNoInternetState() {
        mTabLayout?.visibility = View.GONE
        mViewPager?.visibility = View.GONE
        noInternetLayout?.visibility = View.VISIBLE
        mProgressBar?.visibility = View.GONE
        retryButton?.setOnClickListener {
            checkInternetAndLoad()
        }
    }

    private fun checkInternetAndLoad() {
        if (!AppUtils.hasInternetConnection(appContext)) {
            showNoInternetState()
        } else {
            showContent()
        }
    }

    /**
     * Shows the spinner and creates a new adapter before the request starts; the adapter is only
     * attached to the pager once a response arrives, so until then the pager has no pages.
     */
    private fun showContent() {
        mProgressBar?.visibility = View.VISIBLE
        noInternetLayout?.visibility = View.GONE
        mTabLayout?.visibility = View.VISIBLE
        mTabLayout?.tabMode = TabLayout.MODE_FIXED
        mViewPager?.visibility = View.VISIBLE

        // childFragmentManager makes the page fragments children of this fragment, so their
        // lifecycle follows this one.
        pagerAdapter = TitledFragmentAdapter(childFragmentManager)
        mViewPager?.setPagingEnabled(false)
        // With only two pages, a limit of 3 keeps both page fragments alive, so switching tabs
        // does not recreate the video or slideshow fragment.
        mViewPager?.offscreenPageLimit = 3
        mTabLayout?.setSelectedTabIndicatorColor(resources.getColor(R.color.ilsdk_colorPrimary))
        loadTour(mTourId.toInt())

        mViewPager?.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {

                override fun onPageSelected(position: Int) {
                    // Both tab views are rebuilt so the highlighted icon and text colour follow
                    // the visible page.
                    updateTabIcons(position)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {}

                override fun onPageScrollStateChanged(state: Int) {}
            }
        )
    }

    /**
     * The `!!` on supportActionBar throws if an AppCompatActivity host has no support action bar;
     * the toolbar's back arrow pops the activity's fragment back stack.
     */
    private fun setupToolbar() {
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity?)?.supportActionBar!!.hide()
        }
        toolbarTitle?.text = mTourTitle
        toolbar?.navigationIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.ipsdk_ic_back_arrow)
        toolbar?.setNavigationOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    /**
     * Loading selected tour from remote server
     */
    private fun loadTour(id: Int) {
        // The request runs on a fresh thread and its callbacks are observed on the main thread, so
        // they can touch views; if mTourRepository is null, the safe-call chain leaves
        // tourSubscription null and the spinner stays visible.
        tourSubscription = mTourRepository?.getTour(id.toString())?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourApiResponse>() {
                override fun onSuccess(response: TourApiResponse?) {
                    // A server error reply also arrives here, flagged as an error and without data.
                    if (response == null || response.error) {
                        showNoInternetState()
                        return
                    }
                    // The video tab gets a real URL only when the first media file has a non-null
                    // video; any other media files are not consulted.
                    if (response != null && response.data.tour.media_files.size > 0 && response.data.tour.media_files[0].video != null) {
                        mTabLayout?.visibility = View.VISIBLE
                        mViewPager?.visibility = View.VISIBLE
                        if (pagerAdapter != null) {
                            pagerAdapter?.clear()
                            // The signature is appended as plain text, for example video "a.mp4"
                            // with signature "?s=1" gives "a.mp4?s=1".
                            val videoUrl = response.data.tour.media_files[0].video + cdnSignature
                            val videoFragment = PlayerVideoFragment.newInstance()
                            videoFragment.setTourAndVideo(
                                appContext,
                                response?.data?.tour,
                                videoUrl
                            )
                            // The order of addFragment calls fixes the page indices, 0 for video
                            // and 1 for slideshow, which must match the order of tabTitles,
                            // selectedIcons and unselectedIcons.
                            pagerAdapter?.addFragment("", videoFragment)
                            pagerAdapter?.addFragment(
                                "",
                                SlideshowFragment.newInstance(
                                    response?.data?.tour?.steps,
                                    cdnSignature,
                                    0,
                                    null
                                )
                            )
                            mViewPager?.adapter = pagerAdapter
                            // setupWithViewPager creates the tabs from the adapter, so
                            // updateTabIcons has to run after it, or getTabAt finds no tabs and
                            // nothing is drawn.
                            mTabLayout?.setupWithViewPager(mViewPager)
                            mProgressBar?.visibility = View.GONE
                            mViewPager?.setCurrentItem(0)
                            updateTabIcons(0)
                        }
                    } else {  // No video: the video tab gets a placeholder URL and the slideshow is shown
                        // After setting the adapter the pager is at page 0, so setCurrentItem(1)
                        // below fires onPageSelected(1), which calls updateTabIcons(1) again with
                        // the same result.
                        pagerAdapter?.clear()
                        mTabLayout?.visibility = View.VISIBLE
                        mViewPager?.visibility = View.VISIBLE
                        val videoFragment = PlayerVideoFragment.newInstance()
                        videoFragment.setTourAndVideo(
                            appContext,
                            response?.data?.tour,
                            "no_url"
                        )
                        pagerAdapter?.addFragment("", videoFragment)
                        pagerAdapter?.addFragment(
                            "",
                            SlideshowFragment.newInstance(
                                response?.data?.tour?.steps,
                                cdnSignature,
                                0,
                                null
                            )
                        )
                        mViewPager?.adapter = pagerAdapter
                        mTabLayout?.setupWithViewPager(mViewPager)
                        mProgressBar?.visibility = View.GONE
                        updateTabIcons(1)
                        mViewPager?.setCurrentItem(1)

                    }

                    // Unpublished tours: the first tab swallows all touches
                    if (response?.data?.tour?.is_published() != "1") {
                        // The tab strip is the TabLayout's first child, and its first child is the
                        // video tab's view. A null or non-LinearLayout child makes the cast throw.
                        val tabStrip = mTabLayout?.getChildAt(0)
                        (tabStrip as LinearLayout).getChildAt(0)
                            .setOnTouchListener(View.OnTouchListener { _, _ -> true })

                    }
                }

                // Errors are logged in debug builds and show the retry view.
                override fun onError(e: Throwable) {
                    // A server error and a lost connection look the same to the user, since both
                    // end in the retry view.
                    if (CommonUtil.isDebug)
                        Log.e("Error", "Error : " + e.message)
                    showNoInternetState()
                }
            })
    }

    /**
     * These three arrays are indexed by tab position, 0 for video and 1 for slideshow;
     * createTabView with any other position throws ArrayIndexOutOfBoundsException.
     */
    private val unselectedIcons = intArrayOf(
        R.drawable.ipsdk_ic_video_ic,
        R.drawable.ipsdk_ic_slideshow_ic
    )

    private val selectedIcons = intArrayOf(
        R.drawable.ic_ipsdk_ic_video_selected,
        R.drawable.ic_ipsdk_ic_slideshow_selected
    )
    private val tabTitles = intArrayOf(
        R.string.video,
        R.string.slidshow
    )

    /**
     * Replaces the custom view of tabs 0 and 1 with freshly inflated ones, passing the old custom
     * view only as the inflation container. For example, selectedPosition 1 gives tab 0 the
     * unselected video icon and ilsdk_primary_text_color, and gives tab 1 the selected slideshow
     * icon and ilsdk_colorPrimary. A missing tab is skipped.
     */
    private fun updateTabIcons(selectedPosition: Int) {
        val tabZero = mTabLayout?.getTabAt(0)
        if (tabZero != null) {
            tabZero.customView =
                createTabView(
                    0,
                    mTabLayout?.getTabAt(0)?.customView as ViewGroup?,
                    selectedPosition == 0
                )
        }
        val tabOne = mTabLayout?.getTabAt(1)
        if (tabOne != null) {
            tabOne.customView =
                createTabView(
                    1,
                    mTabLayout?.getTabAt(1)?.customView as ViewGroup?,
                    selectedPosition == 1
                )
        }
    }

    /**
     * Builds a listener that moves the pager to the tapped tab and swaps that tab's view for a
     * selected or unselected one. The old custom view is detached from its parent first.
     * Exceptions thrown in onTabSelected are caught and dropped; those in onTabUnselected are not.
     */
    private fun createTabSelectedListener(pager: ViewPager): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                try {
                    // The bound check keeps getTabAt and the icon arrays from being reached with a
                    // position beyond the current tabs.
                    if (mTabLayout != null && mTabLayout?.tabCount!! > tab.position) {
                        pager.currentItem = tab.position
                        removeTabView(tab.position)
                        val tab = mTabLayout?.getTabAt(tab.position)
                        if (tab != null && mTabLayout != null) {
                            val selectedCustomView = tab.customView
                            if (selectedCustomView != null) {
                                tab.customView =
                                    createTabView(tab.position, selectedCustomView.parent as ViewGroup, true)
                            }
                        }
                    }
                } catch (e:Exception) {

                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (mTabLayout != null && mTabLayout!!.tabCount > tab.position) {
                    removeTabView(tab.position)
                    val tab = mTabLayout?.getTabAt(tab.position)
                    val customView = tab?.customView
                    if (tab != null && customView != null) {
                        tab.customView = createTabView(tab.position, customView.parent as ViewGroup, false)
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        }
    }

    /**
     * Builds one tab's view: position picks the title and icon pair, and selected picks between
     * the selected and unselected icon and between the two text colours.
     */
    fun createTabView(position: Int, container: ViewGroup?, selected: Boolean): View {
        // The new layout is returned unattached; the container only supplies its layout params.
        val tabView =
            LayoutInflater.from(appContext).inflate(R.layout.ipsdk_home_custom_tab, container, false)
        val tabTextView = tabView.findViewById(R.id.tab_name) as AppCompatTextView
        tabTextView.setText(tabTitles[position])
        val tabIcon =
            requireActivity().resources.getDrawable(if (selected) selectedIcons[position] else unselectedIcons[position])
        val colorId = if (selected) R.color.ilsdk_colorPrimary else R.color.ilsdk_primary_text_color
        tabTextView.setTextColor(requireActivity().resources.getColor(colorId))
        val tabImageView = tabView.findViewById(R.id.tab_icon) as AppCompatImageView
        tabImageView.setImageDrawable(tabIcon)
        return tabView
    }

    /**
     * Detaches a tab's custom view from its parent, and does nothing if the tab, its view or the
     * parent is missing.
     */
    fun removeTabView(position: Int) {
        val tab = mTabLayout?.getTabAt(position)
        val customView = tab?.customView
        val tabParent = customView?.parent
        if (tab != null && customView != null && tabParent != null) {
            (tabParent as ViewGroup).removeView(customView)
        }
    }

    /**
     * Maps view ids to views found in the current hierarchy; findCachedView fills it lazily.
     */
    val showMeViewCache: MutableMap<Int, View> =
        LinkedHashMap()


    override fun clearViewCache() {
        showMeViewCache.clear()
    }

    /**
     * Returns the cached view if present, otherwise searches the current root view. Only hits are
     * stored, so an id not found is looked up again next time, and the result is null while there
     * is no view.
     */
    override fun findCachedView(id: Int): View? {
        var cachedView = showMeViewCache[id]
        if (cachedView == null) {
            cachedView = view?.findViewById<View>(id)
            if (cachedView != null) {
                showMeViewCache[id] = cachedView
            }
        }
        return cachedView
    }


    /**
     * The cache holds views from the destroyed hierarchy, so it is emptied here to keep a
     * recreated view from getting stale references. A tour request still running is cancelled;
     * onCreateView loads the tour again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here keeps a late response from updating views of a hierarchy that no longer
        // exists.
        tourSubscription?.unsubscribe()
        clearViewCache()
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        appContext = this.activity
        sessionManager = AppSessionManager(activity)
        // The signature is read once per view creation, so a later change to the session user is
        // only seen when the view is created again.
        cdnSignature = sessionManager?.getUser()?.cdnSignature
        val rootView = inflater.inflate(R.layout.ipsdk_player_showme_fragment, container, false)
        mTabLayout = rootView.findViewById(R.id.tab_layout)
        mViewPager = rootView.findViewById(R.id.masterViewPager)
        retryButton = rootView.findViewById(R.id.bt_no_internet_retry)
        noInternetLayout = rootView.findViewById(R.id.view_no_internet)
        mProgressBar = rootView.findViewById(R.id.spinnerVideoDetails)
        toolbar = rootView.findViewById(R.id.toolbar)
        toolbarTitle = rootView.findViewById(R.id.tv_toolbar_title)
        // The repository is obtained only when a context is present; otherwise loadTour silently
        // does nothing.
        mTourRepository = appContext?.let { PlayerRestManager.getInstance(it) }

        // The toolbar is set up before the connectivity branch, so the title and back arrow appear
        // in both the retry and content states.
        setupToolbar()
        if (!AppUtils.hasInternetConnection(appContext)) {
            showNoInternetState()
        } else {
            showContent()
        }
        return rootView

    }


}
