/*
 * Shows tours that have a stored notification status, filtered by that status, with two tab
 * buttons switching between watch_later and dont_show_again. Once the view exists, initViews wires
 * the toolbar and an empty adapter, loads the displayable tours into mTours and renders them
 * through showTours, which filters by the shared filter field and toggles between the list and the
 * empty screen. Tab clicks change filter and re-render from mTours without reloading storage.
 * Tapping a tour deletes its stored status and removes it from both mTours and the adapter.
 */
package org.zenvenix.player.feature.notification.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.fragment.BaseFragment
import app.notification.list.TourNotificationAdapter
import org.json.JSONObject
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

class NotificationListFragment : BaseFragment(),
    View.OnClickListener,
    TourNotificationAdapter.TourItemClickListener {

    private var toolbar: Toolbar? = null
    private var titleView: AppCompatTextView? = null
    /**
     * Set to the hosting activity in onCreateView, before initViews runs from onViewCreated, and
     * used for colors, drawables, the layout manager and AppSessionManager.
     */
    private lateinit var mContext: Context
    private lateinit var mAppSessionManager: AppSessionManager
    private lateinit var mIPSDKNotificationStatusListAdapter: TourNotificationAdapter
    /**
     * All displayable tours regardless of filter, loaded once in initViews; showTours derives the
     * visible subset from it.
     */
    private lateinit var mTours: MutableList<Tour>
    /**
     * Holds the notificationStatus value that showTours keeps; onClick switches it between
     * watch_later and dont_show_again.
     */
    private var filter = "watch_later"

    companion object Factory{
        fun newInstance()= NotificationListFragment()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContext=requireActivity()
        return inflater.inflate(R.layout.ipsdk_layout__notification_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view:View){
        toolbar=view.findViewById(R.id.toolbar)
        titleView=view.findViewById(R.id.tv_toolbar_title)
        // Order matters: setupRecyclerView must run before showTours, which uses the lateinit
        // adapter, and mTours is loaded before the click listeners that read it are registered.
        selectWatchLaterFilter()
        setupRecyclerView()
        setupToolbar()
        mTours = getDisplayableTours()
        showTours(mTours)
        filter="watch_later"
        this.view?.findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)?.setOnClickListener(this)
        this.view?.findViewById<AppCompatTextView>(R.id.btNotificationListDontShow)?.setOnClickListener(this)
    }

    private fun showTours(toursList: MutableList<Tour>) {
        val filteredItems = mutableListOf<Tour>()
        for (item in toursList) {
            // Exact string comparison, so a tour whose status matches neither tab value appears
            // under no tab. Example: statuses watch_later, dont_show_again, watch_later with
            // filter watch_later give two items.
            if (item.notificationStatus.equals(filter))
                filteredItems.add(item)
        }

        if(filteredItems.size>0){
            setListVisible(true)
        }else{
            setListVisible(false)
        }
        mIPSDKNotificationStatusListAdapter.updateTours(filteredItems)
    }

    private fun setupToolbar() {
        titleView?.text = getString(R.string.ipsdk_push_notification)
        toolbar?.navigationIcon = ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow)
        toolbar?.setNavigationOnClickListener { navigateBack() }
    }

    private fun navigateBack(){
        // requireActivity throws if the fragment is detached; that and any popBackStack failure
        // are only logged at debug level.
        try {
            requireActivity().supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            Timber.d("Exception caught during navigate to back %s", e.message)
        }

    }

    private fun selectWatchLaterFilter() {
        view
            ?.findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)
            ?.setBackgroundResource(R.drawable.ipsdk_drawable_button_underline)
        filter="watch_later"
    }

    // Shows the list when true, otherwise the empty screen
    private fun setListVisible(isVisible:Boolean){

        if(!isVisible){
            view
                ?.findViewById<View>(R.id.icld_emptyscreen)
                ?.visibility=View.VISIBLE
            view
                ?.findViewById<RecyclerView>(R.id.rvNotificationList)
                ?.visibility=View.GONE
        }else{
            view
                ?.findViewById<View>(R.id.icld_emptyscreen)
                ?.visibility=View.GONE
            view
                ?.findViewById<RecyclerView>(R.id.rvNotificationList)
                ?.visibility=View.VISIBLE
        }


    }

    // Tours with a stored notification status; with frequency enabled only once the display count reaches it
    private fun getDisplayableTours(): MutableList<Tour> {
        mAppSessionManager = AppSessionManager(mContext)
        // The stored JSON is keyed by tour id; each value holds notificationStatus and
        // notificationDisplayCount, read below after re-parsing that entry.
        val notificationStatuses: JSONObject = mAppSessionManager.loadNotificationStatuses()

        val statusTourIds =mutableListOf<Any>()
        val keys = notificationStatuses.keys()

        while (keys.hasNext()){ statusTourIds.add(keys.next()) }
        val displayableList= mutableListOf<Tour>()
        // With no stored statuses the tour list is never loaded and an empty list is returned.
        if (statusTourIds.size > 0) {
            for (tour in mAppSessionManager.loadTours()) {
                if (statusTourIds.contains(tour.tour_id)) {
                    val notificationStatus = JSONObject(notificationStatuses.
                            optString(tour.tour_id)).optString("notificationStatus")
                    // The status is written onto the Tour object itself, which is the field
                    // showTours filters on.
                    tour.notificationStatus = notificationStatus

                    // optInt yields 0 when the count is absent, so such a tour passes a frequency
                    // check only if frequencyNumber is 0 or less.
                    val notificationDisplayCount = JSONObject(notificationStatuses.
                        optString(tour.tour_id)).optInt("notificationDisplayCount"
                    )

                    val tourSettings = CommonUtil.parseTourSettings(tour.tour_settings)
                    val notificationSettings = tourSettings.mobileNotificationSettings

                    // Without notification settings, or with frequency disabled, the tour is
                    // always included. With frequency enabled, a frequencyNumber of 3 and a
                    // display count of 2 exclude it, while a count of 3 or more includes it; a
                    // non-numeric frequencyNumber makes Integer.parseInt throw
                    // NumberFormatException.
                    if (notificationSettings!=null){
                        if(notificationSettings.isFrequencyEnabled){
                            if(notificationDisplayCount >=
                                Integer.parseInt(notificationSettings.frequencyNumber)){

                                displayableList.add(tour)
                            }
                        }else{
                            displayableList.add(tour)
                        }
                    }else{
                        displayableList.add(tour)
                    }

                }
            }
        }

        return displayableList
    }

    private fun setupRecyclerView() {

        view?.findViewById<RecyclerView>(R.id.rvNotificationList)?.layoutManager = LinearLayoutManager(mContext)
        // Starts with an empty list and this fragment as item click listener; showTours later
        // supplies the filtered tours through updateTours.
        mIPSDKNotificationStatusListAdapter = TourNotificationAdapter()
        mIPSDKNotificationStatusListAdapter.setupAdapter(mContext,ArrayList<Tour>(),this)
        view?.findViewById<RecyclerView>(R.id.rvNotificationList)?.adapter = mIPSDKNotificationStatusListAdapter

    }

    override fun onClick(view: View?) {
       // Both tabs first lose the underline, and only the clicked tab gets it back. A click from
       // any other view leaves filter unchanged and just re-renders.
       resetButtonBackgrounds()
        if(view==this.view?.findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)){
            this.view?.findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)
                ?.setBackgroundResource(R.drawable.ipsdk_drawable_button_underline)
            filter="watch_later"
        }else if(view==this.view?.findViewById<AppCompatTextView>(R.id.btNotificationListDontShow)){
            this.view?.findViewById<AppCompatTextView>(R.id.btNotificationListDontShow)
                ?.setBackgroundResource(R.drawable.ipsdk_drawable_button_underline)
            filter="dont_show_again"
        }

        showTours(mTours)
    }

    private fun resetButtonBackgrounds() {

        // A plain background color replaces the underline drawable set on the active tab.
        view?.findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)?.setBackgroundColor(
            ContextCompat.getColor(
                mContext, R.color.ipsdk_default_background
            )
        )

        view?.findViewById<AppCompatTextView>(R.id.btNotificationListDontShow)?.setBackgroundColor(
            ContextCompat.getColor(
                mContext, R.color.ipsdk_default_background)
        )

    }

    override fun onItemClick(tour: Tour) {
        mAppSessionManager = AppSessionManager(mContext)
        var tourStatus = mAppSessionManager.loadNotificationStatuses()
        // Deleting the id from the persisted statuses keeps the tour out of getDisplayableTours
        // the next time the screen loads.
        tourStatus.remove(tour.tour_id)
        mAppSessionManager.saveNotificationStatuses(tourStatus.toString())
        mTours.remove(tour)
        mIPSDKNotificationStatusListAdapter.removeTour(tour)
        // Re-filtering after removal also switches to the empty screen once the last matching tour
        // is gone.
        showTours(mTours)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
