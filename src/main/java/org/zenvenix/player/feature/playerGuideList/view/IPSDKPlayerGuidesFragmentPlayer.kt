/*
 * Lists the guides (tours) for the current page, lets the user search and filter them, and starts
 * a chosen guide. On view creation it binds views and builds an empty TourAdapter.
 * checkOrganization then either re-reads cached tours from AppSessionManager or fetches
 * organization details; onResponse saves those details and re-reads the tours, and showTours
 * filters them, stores them in tours and pushes them to the adapter. Search text and filter type
 * are kept in savedFilter and the MGPlayerApplication statics, so a rebuilt view restores them. A
 * local broadcast and the sync menu item re-run the same load path, and a periodic SyncWorker is
 * enqueued under a unique name.
 */
package org.zenvenix.player.feature.playerGuideList.view

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import app.guide.fragment.BaseFragment
import app.guide.constants.GuideConstants
import app.tour.callback.OrgJsonCallback
import app.tour.callback.PushResponseCallback
import app.tour.adapter.TourAdapter
import app.tour.adapter.TourAdapter.TourClickListener
import app.player.guide.filter.FilterBottomSheetFragment
import app.player.guide.filter.FilterBottomSheetFragment.FilterTypeSelectedListener
import app.player.push.ProfilePageFragment
import app.slideshow.ShowMeFragment
import app.player.tour.callback.TourCallback
import app.net.api.ApiClient2
import app.analytics.AppUtils
import app.analytics.TourStepsHolder
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.autoSync.OrgJsonUtils
import org.zenvenix.player.feature.autoSync.worker.SyncWorker
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.notification.view.NotificationListFragment
import org.zenvenix.player.feature.playerGuideList.PlayerInsightGuideSearchRepository
import org.zenvenix.player.feature.playerGuideList.repository.IPSDKPlayerGuideRepository
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import timber.log.Timber

/**
 * Callbacks reach this class from several sources: OrgJsonCallback from the guide repository,
 * TourClickListener from the adapter rows, the SearchView query listener, the filter button click
 * and the filter bottom sheet's selection.
 */
class IPSDKPlayerGuidesFragmentPlayer : BaseFragment(), OrgJsonCallback, TourClickListener,
    SearchView.OnQueryTextListener, View.OnClickListener,
    FilterTypeSelectedListener,
    PushResponseCallback {
    private var rootView: View? = null

    private var sessionManager: AppSessionManager? = null
    private var context: Context? = null
    private var adapter: TourAdapter? = null
    private var guideRecyclerView: RecyclerView? = null
    private var searchView: SearchView? = null
    /**
     * Set by the sync menu item or by a forcing broadcast so that checkOrganization skips the
     * cache; checkOrganization clears it after calling loadGuides.
     */
    private var forceRefresh = false
    /**
     * Tours that passed the page filter in showTours. searchLocally always searches this full
     * list, not what the adapter currently shows.
     */
    private var tours: MutableList<Tour> = ArrayList()
    private var filterLayout: ConstraintLayout? = null
    private var filterButton: AppCompatImageButton? = null
    /**
     * Current filter type. bindViews restores it from MGPlayerApplication, onFilterTypeSelected
     * updates it and onPause writes it back.
     */
    private var savedFilter: String? = null
    private var toolbar: Toolbar? = null
    private var titleView: AppCompatTextView? = null
    /**
     * Repeat period and flex window, both in minutes, for the SyncWorker request built in
     * scheduleSyncWork.
     */
    private val syncPeriod: Long = 15
    private val flexPeriod: Long = 5
    /**
     * Unique work name; with the KEEP policy a second enqueue under this name leaves the already
     * scheduled work in place.
     */
    private val workName = "IPSDK_WORKER"
    private var lastSyncTime: Long = 0
    private var pendingTime: Long = 0
    private var searchRepository: PlayerInsightGuideSearchRepository? = null
    /**
     * Query that was active when a tour was last clicked; searchLocally skips its insight event
     * when the new text equals this after trimming.
     */
    private var lastSearchText = ""
    /**
     * Main-thread handler used only to debounce searches; onQueryTextChange clears its queue
     * before each post.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private val searchDelay by lazy { 1000L }
    /**
     * Created in onViewCreated; logSearchEvent, searchLocally and onDetach use it.
     */
    private lateinit var insights: LogGuideEvent

    /**
     * Registered in onViewCreated for the updateScreenEvent action and unregistered in onDestroy.
     */
    private val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A true forceUpdateScreenEvent extra forces an organization refresh. Any other broadcast
            // only re-reads the cached tours, and only when an organization response is already stored.
            val orgRefresh = intent.getBooleanExtra(GuideConstants.forceUpdateScreenEvent, false)
            if (orgRefresh) {
                forceRefresh = true
                checkOrganization()
            } else {
                val sessionManager = sessionManager
                if (sessionManager != null && sessionManager.orgJsonResponse != null) {
                    refreshTours()
                }
            }
        }
    }

    /**
     * Looks up the views, wires the search and filter listeners, and restores the saved search
     * query and filter type from MGPlayerApplication so they survive a rebuilt view.
     */
    private fun bindViews(view: View) {
        guideRecyclerView = view.findViewById(R.id.rv_guide_list)
        filterLayout = view.findViewById(R.id.cl_filterView)
        filterButton = view.findViewById(R.id.bt_filter)
        searchView = view.findViewById(R.id.et_guideListPage_searchView)

        toolbar = view.findViewById(R.id.toolbar)
        titleView = view.findViewById(R.id.tv_toolbar_title)

        searchView?.setOnQueryTextListener(this)
        searchView?.setIconifiedByDefault(false)
        if (MGPlayerApplication.savedSearchQuery != null) {
            searchView?.setQuery(MGPlayerApplication.savedSearchQuery, false)
        } else {
            searchView?.setQuery("", false)
        }

        // The SearchView's own close button gets a listener that calls clearSearch, which empties
        // the text, drops focus and iconifies the view.
        val closeButton: ImageView? = searchView?.findViewById(R.id.search_close_btn)
        closeButton?.setOnClickListener { onSearchCloseClicked(it) }

        filterButton?.setOnClickListener(this)

        searchView?.setQuery(MGPlayerApplication.savedSearchQuery, false)
        savedFilter = MGPlayerApplication.savedFilterType
    }

    /**
     * Hides the activity's action bar and uses the fragment's own toolbar instead, with its own
     * menu, colors and click handler.
     */
    private fun setupToolbar() {
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        titleView?.text = getString(R.string.ipsdk_help)
        context?.let {
            titleView?.setTextColor(ContextCompat.getColor(it, R.color.white))
        }

        toolbar?.apply {
            inflateMenu(R.menu.ipsdk_menu_guidelist)
            this@IPSDKPlayerGuidesFragmentPlayer.context?.let {
                setBackgroundColor(
                    ContextCompat.getColor(
                        it, R.color.ilsdk_header_color
                    )
                )
            }
            updateMenuItems(this)
            setOnMenuItemClickListener { item -> onMenuItemClicked(item) }
        }
    }

    /**
     * The sync and notification items are always shown. The profile item is shown when the user is
     * signed in with an original_role other than "user", or when the session reports a profile.
     */
    private fun updateMenuItems(toolbar: Toolbar) {
        toolbar.menu.findItem(R.id.ipsdk_action_sync)?.apply {
            setIcon(R.drawable.ipsdk_ic_refresh)
            isVisible = true
        }

        toolbar.menu.findItem(R.id.ipsdk_action_notification)?.apply {
            isVisible = true
        }

        toolbar.menu.findItem(R.id.ipsdk_action_profile)?.apply {
            val sessionManager = sessionManager
            val shouldShow = (sessionManager != null && sessionManager.isSignedIn &&
                    "user" != sessionManager.user?.original_role) ||
                    (sessionManager != null && sessionManager.hasProfile())
            isVisible = shouldShow
        }
    }

    /**
     * Uses the cached organization only when no refresh is forced and the cached organization id
     * equals the signed-in user's. Two null ids count as equal, so the cache is used then too; any
     * mismatch falls through to a network fetch.
     */
    private fun checkOrganization() {
        val sessionManager = sessionManager

        if (!forceRefresh && sessionManager?.orgJsonResponse != null) {
            val cachedOrgId = sessionManager.orgJsonResponse?.organization?.organizationId
            val currentOrgId = sessionManager.user?.organizationId

            if (cachedOrgId == currentOrgId) {
                if (sessionManager.orgJsonResponse != null) {
                    refreshTours()
                }
                return
            }
        }

        // forceRefresh is cleared here even when loadGuides sends no request, for example when
        // offline or without an organization id.
        loadGuides()
        forceRefresh = false
    }

    /**
     * Clears the search first. With a connection it sets the user's access token on the ApiClient2
     * instance and asks for the organization details for "android"; the result comes back through
     * onResponse or onError. Without an organization id nothing is requested and no progress is
     * shown; without a connection an alert whose button does nothing is shown.
     */
    private fun loadGuides() {
        context?.let { ctx ->
            clearSearch()
            if (AppUtils.hasInternetConnection(ctx)) {
                val repository = IPSDKPlayerGuideRepository(ctx)
                val organizationId = sessionManager?.user?.organizationId
                val client = ApiClient2.getInstance(ctx)
                client?.accessToken = sessionManager?.user?.accesstoken
                if (organizationId != null) {
                    showProgress()
                    repository.fetchOrgDetails(organizationId, "android")
                    repository.setGuideResponseInterface(this)
                }
            } else {
                CommonUtil.showAlertDialog(
                    ctx,
                    getString(R.string.no_internet_message),
                    getString(R.string.ipsdk_ok),
                    this::ignoreDialogClick,
                    false
                )
            }
        }
    }

    /**
     * The adapter starts with an empty list and showTours fills it later; it is attached to the
     * RecyclerView only when a context exists.
     */
    private fun setupAdapter() {
        guideRecyclerView?.layoutManager = LinearLayoutManager(context)
        adapter = TourAdapter()
        context?.let {
            adapter?.initialize(it, ArrayList(), this)
            guideRecyclerView?.adapter = adapter
        }
    }

    /**
     * Keeps a tour only if its tour_url equals the session's current URL, its app_name equals this
     * app's package name and its tour_type does not contain "smartTip". For example, of three
     * tours for the current page where one is a smartTip, two are listed.
     */
    private fun showTours(items: List<Tour>) {
        val localTours = ArrayList<Tour>()

        items.forEach { tour ->
            val includeTour = tour.tour_url == sessionManager?.getCurrentUrl() &&
                    tour.app_name == context?.packageName &&
                    !tour.tour_type.contains("smartTip")
            if (includeTour) localTours.add(tour)
        }

        tours = localTours

        if (tours.isEmpty() || tours.size <= 0) {
            showEmptyState()
            return
        }
        showList()
        submitTours(tours)
        // A non-blank query is re-applied to the new list, then the saved filter, which also
        // scrolls the list back to the top.
        if (searchView?.query.toString().trim().isNotEmpty()) {
            searchLocally(searchView?.query.toString())
        }
        onFilterTypeSelected(savedFilter)
    }

    private fun submitTours(items: List<Tour>) {
        adapter?.setTours(items)
    }

    /**
     * Shows the empty container, titled by whether a search query is present. The filter bar stays
     * visible while the unsearched list is non-empty, so a search with no hits still leaves the
     * filter reachable; an empty page list hides it.
     */
    private fun showEmptyState() {
        guideRecyclerView?.visibility = View.GONE
        findCachedView(R.id.cl_emptyContainer_rootView)?.visibility = View.VISIBLE
        findCachedView(R.id.iv_emptyContainer_icon)?.let {
            (it as AppCompatImageView).setImageResource(R.drawable.ipsdk_ic_empty_guide)
        }

        if (searchView?.query.isNullOrEmpty()) findCachedView(R.id.tv_emptyContainer_title)?.let {
            (it as AppCompatTextView).text = context?.resources?.getString(R.string.no_guide_available)
        }
        else findCachedView(R.id.tv_emptyContainer_title)?.let {
            (it as AppCompatTextView).text = context?.resources?.getString(R.string.player_no_guides_available_search)
        }
        findCachedView(R.id.tv_emptyContainer_description)?.let {
            (it as AppCompatTextView).text = " "
        }

        if (tours.isEmpty()) {
            filterLayout?.visibility = View.GONE
        } else {
            filterLayout?.visibility = View.VISIBLE
        }
    }

    private fun showList() {
        guideRecyclerView?.visibility = View.VISIBLE
        filterLayout?.visibility = View.VISIBLE
        findCachedView(R.id.cl_emptyContainer_rootView)?.visibility = View.GONE
    }

    private fun refreshTours() {
        Thread { loadToursInThread() }.run()
    }

    /**
     * Reads the tours stored in the session manager and passes them to showTours; lastSyncTime
     * records when this happened.
     */
    private fun loadToursInThread() {
        lastSyncTime = System.currentTimeMillis()
        val sessionManager = sessionManager
        if (sessionManager != null) {
            val updatedItems = sessionManager.tours
            showTours(updatedItems)
        }
    }

    /**
     * Saves the organization response through OrgJsonUtils, then re-reads the tours through
     * refreshTours.
     */
    override fun onResponse(apiResponse: OrgJsonResponse) {
        context?.let { ctx ->
            OrgJsonUtils.getOrCreateInstance(ctx).saveOrganization(apiResponse)
        }
        hideProgress()
        refreshTours()
    }

    /**
     * Hides the progress bar and shows the error text passed by the repository.
     */
    override fun onError(error: String?) {
        hideProgress()
        showErrorMessage(error)
    }

    /**
     * Onboarding tours are fetched by id and launched as in onGuideMe; any other type opens
     * ShowMeFragment in R.id.container. Both paths log a search event when a query is active.
     */
    override fun onShowMe(tour: Tour) {
        if (tour.tour_type.contains("onboarding_tour")) {
            loadTourById(tour.tour_id)
        } else {
            replaceFragmentSmart(R.id.container, ShowMeFragment(tour.tour_id, tour.tour_title))
        }
        logSearchEvent(tour)
    }

    override fun onGuideMe(tour: Tour) {
        loadTourById(tour.tour_id)
        logSearchEvent(tour)
    }

    /**
     * Logs only while the search field has text, and stores that text in lastSearchText so that
     * searchLocally does not log the same query again. This path passes true where searchLocally
     * passes false, along with the adapter's current item count.
     */
    private fun logSearchEvent(tour: Tour) {
        if (searchView?.query.toString().isNotEmpty()) {
            lastSearchText = searchView?.query.toString()
            val userId: String? = sessionManager?.user?.userKey
            if (adapter != null && tour.application_id != null && userId != null) {
                insights.collectSearchEvent(
                    lastSearchText, adapter?.itemCount.toString(), true, userId
                )
            }
        }
    }

    /**
     * Shows progress, then loads the tour's steps through PlayerStepListRepository. Its callback
     * either launches the tour or shows the error, and hides progress in both cases; offline,
     * progress is hidden at once and the no-internet message is shown.
     */
    private fun loadTourById(tourId: String) {
        showProgress()
        context?.let { ctx ->
            if (AppUtils.hasInternetConnection(ctx)) {
                val repository = PlayerStepListRepository(ctx)
                repository.setPlayerStepListInterface(object : TourCallback {
                    override fun onTourPosted(tour: TourPostTour) {
                        launchTour(tour)
                        hideProgress()
                    }

                    override fun onTourError(error: String?) {
                        showErrorMessage(error)
                        hideProgress()
                    }
                })
                repository.loadSteps(tourId)
            } else {
                hideProgress()
                showErrorMessage(getString(R.string.no_internet_message))
            }
        }
    }

    /**
     * Onboarding tours are handed to PlayerSDKUtils as JSON. Other tours start PlayerService (as a
     * foreground service from API 26), store their steps in TourStepsHolder, post the play
     * broadcast one second later and finish the hosting activity. Here context is the activity set
     * in onCreate.
     */
    private fun launchTour(tour: TourPostTour) {
        if (tour.tour_type.contains("onboarding_tour")) {
            PlayerSDKUtils.getInstance().showTutorialView(requireActivity(), Gson().toJson(tour))
        } else {
            val serviceIntent = Intent(context, PlayerService::class.java)
            if (Build.VERSION.SDK_INT >= 26) {
                context?.startForegroundService(serviceIntent)
            } else {
                context?.startService(serviceIntent)
            }

            val displayIntent = Intent("event_play_inline_guide")
            displayIntent.putExtra("event_event", "event_play_inline_guide")

            // The steps travel through TourStepsHolder rather than the intent; the broadcast
            // itself carries only the event name.
            TourStepsHolder.steps = tour.steps
            Handler(Looper.getMainLooper()).postDelayed({sendIntent(displayIntent)}, 1000)
            (context as Activity).finish()
        }
    }

    private fun sendIntent(intent: Intent) {
        AppUtils.sendLocalBroadcast(context, intent)
    }

    /**
     * Showing progress also hides the empty container, so the two never appear together.
     */
    private fun showProgress() {
        findCachedView(R.id.progress_bar)?.visibility = View.VISIBLE
        findCachedView(R.id.cl_emptyContainer_rootView)?.visibility = View.GONE
    }

    private fun hideProgress() {
        findCachedView(R.id.progress_bar)?.visibility = View.GONE
    }

    // search method

    private fun clearSearch() {
        searchView?.setQuery("", false)
        searchView?.clearFocus()
        searchView?.isIconified = true
    }

    /**
     * Matches tour_title case-insensitively against the text, for example "setup" matches "Account
     * Setup". An empty string matches every title, so clearing the text brings back the whole
     * list. The text is also saved in MGPlayerApplication so that bindViews can restore it.
     */
    private fun searchLocally(searchText: String) {
        MGPlayerApplication.savedSearchQuery = searchText
        val filteredTours = ArrayList<Tour>()

        for (tour in tours) {
            if (tour.tour_title.contains(searchText, true)) {
                filteredTours.add(tour)
            }
        }

        if (filteredTours.isNotEmpty()) {
            showList()
            adapter?.setTours(filteredTours)
            // The saved filter is applied on top of the search results.
            adapter?.applyFilter(savedFilter)
        } else {
            adapter?.setTours(ArrayList())
            showEmptyState()
        }

        val userId: String? = sessionManager?.user?.userKey
        // Logs only non-empty text that differs from the query recorded at the last tour click;
        // the count sent is read from the adapter after the results were set.
        if (searchText.isNotEmpty() && searchText != lastSearchText.trim()) {
            if (userId != null) {
                insights.collectSearchEvent(
                    searchText, adapter?.itemCount.toString(), false, userId
                )
            }
        }
    }

    /**
     * Applies the filter type in the adapter and scrolls back to the first item.
     */
    private fun filterAdapter(filterType: String?) {
        adapter?.applyFilter(filterType)
        guideRecyclerView?.smoothScrollToPosition(0)
    }

    /**
     * Enqueues SyncWorker to run every 15 minutes, within the last 5 minutes of each period, and
     * only while a network is connected. With KEEP, calling this again on each view creation keeps
     * the existing schedule instead of replacing it.
     */
    private fun scheduleSyncWork() {
        context?.let { ctx ->
            val workManager = WorkManager.getInstance(ctx)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = PeriodicWorkRequest.Builder(
                SyncWorker::class.java, syncPeriod, TimeUnit.MINUTES, flexPeriod, TimeUnit.MINUTES
            ).setConstraints(constraints).build()
            workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, request)
            Timber.e("Work Manager is on Guide List")
        }
    }

    private fun onSearchCloseClicked(view: View) {
        clearSearch()
    }

    /**
     * Sync forces an organization reload, while the profile and notification items replace
     * R.id.container with their fragments. Returning false for every item reports the click as not
     * consumed.
     */
    private fun onMenuItemClicked(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.ipsdk_action_sync -> {
                forceRefresh = true
                checkOrganization()
            }

            R.id.ipsdk_action_profile -> {
                replaceFragmentSmart(R.id.container, ProfilePageFragment.create())
            }

            R.id.ipsdk_action_notification -> {
                replaceFragmentSmart(R.id.container, NotificationListFragment.newInstance())
            }
        }
        return false
    }

    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {}

    // **************** lifecycle methods ******************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hosting activity becomes context; launchTour casts it back to Activity, and the
        // session manager and the receiver registration use it.
        context = activity
        sessionManager = AppSessionManager(context)
        searchRepository = PlayerInsightGuideSearchRepository(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_player_guides, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is built before checkOrganization, because a cache hit fills it through
        // showTours during that call.
        insights = LogGuideEvent(requireActivity())
        bindViews(view)
        setupToolbar()
        setupAdapter()
        checkOrganization()
        scheduleSyncWork()
        // The receiver is registered after the first load, so only broadcasts sent from here on
        // trigger reloads.
        val intentFilter = IntentFilter(GuideConstants.updateScreenEvent)
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(eventReceiver, intentFilter)
        }
    }

    /**
     * Only the filter button uses this listener, so every click opens the filter sheet preset to
     * savedFilter; the sheet reports back through onFilterTypeSelected.
     */
    override fun onClick(v: View?) {
        val filterSheet = FilterBottomSheetFragment.newInstance(savedFilter)
        filterSheet.setFilterTypeSelectedListener(this)
        filterSheet.show(parentFragmentManager, FilterBottomSheetFragment::class.simpleName)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.ipsdk_menu_guidelist, menu)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Debounces typing: each change cancels the pending search and schedules the trimmed text one
     * second later. Typing "gui" and then "guide" within a second runs only one search, for
     * "guide".
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        newText?.trim()?.let {
            searchHandler.removeCallbacksAndMessages(null)
            searchHandler.postDelayed({ searchLocally(it) }, searchDelay)
        }
        return false
    }

    /**
     * Called by the filter sheet and by showTours; it stores the choice and applies it to the
     * adapter.
     */
    override fun onFilterTypeSelected(filterType: String?) {
        savedFilter = filterType
        filterAdapter(filterType)
    }

    override fun onPause() {
        super.onPause()
        // Saves the filter in MGPlayerApplication so that bindViews can restore it when the view
        // is rebuilt.
        MGPlayerApplication.savedFilterType = savedFilter
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver that onViewCreated registered with the same
        // LocalBroadcastManager.
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .unregisterReceiver(eventReceiver)
        }
    }

    override fun onResponse(pushResponse: PushClientApiResponse) {
    }

    override fun onDetach() {
        super.onDetach()
        // Sends the search insights that LogGuideEvent collected while the fragment was attached.
        insights.pushSearchInsights()
    }

    companion object {
        fun newInstance(): IPSDKPlayerGuidesFragmentPlayer {
            return IPSDKPlayerGuidesFragmentPlayer()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
