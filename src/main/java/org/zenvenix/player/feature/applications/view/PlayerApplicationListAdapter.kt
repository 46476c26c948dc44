/*
 * Shows a paged list of applications in a RecyclerView where at most one item can be selected at a
 * time. setup must run first: it stores the context and the backing list, keeps the RecyclerView's
 * LinearLayoutManager and attaches a scroll listener. That listener calls onLoadMore when the end
 * of the list comes near, then blocks further requests until finishLoading is called. New pages
 * arrive through appendApplications. Clicking an item switches the selection, reports it to the
 * listener and redraws every row.
 */
package org.zenvenix.player.feature.applications.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.ImageLoader
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.ApplicationData
import org.zenvenix.player.util.AppSessionManager

class PlayerApplicationListAdapter(context: Context) :
    RecyclerView.Adapter<PlayerApplicationListAdapter.ApplicationViewHolder>() {
    private lateinit var mContext: Context
    private lateinit var applications: MutableList<ApplicationData>
    private lateinit var onItemSelectListener: OnItemSelectListener
    private var recyclerView: RecyclerView? = null
    /**
     * Number of positions before the last item at which the next page is requested.
     */
    private val loadThreshold = 2
    private var lastVisibleItemPosition = 0
    private var totalItemCount = 0
    /**
     * Stays true from a load request until finishLoading, so further scroll events don't call
     * onLoadMore again for the same page.
     */
    private var loading = false
    private var layoutManager: LinearLayoutManager? = null
    private lateinit var appSessionManager: AppSessionManager

    private fun attachScrollListener() {
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: with 20 items and the last visible position at 18, 20 <= 18 + 2 holds
                // and a load starts; at position 17, 20 <= 19 fails and nothing happens.
                totalItemCount =
                    layoutManager!!.itemCount
                lastVisibleItemPosition =
                    layoutManager!!.findLastVisibleItemPosition()
                // Ask for more items once the end of the list comes within the threshold
                if (!loading && totalItemCount <= lastVisibleItemPosition + loadThreshold) {
                    onItemSelectListener.onLoadMore()
                    loading = true
                }
            }
        })
    }

    /**
     * Must run before the list is bound or scrolled, because mContext, applications and
     * appSessionManager are lateinit. setOnItemSelectListener must also be called before the first
     * scroll or click reaches the listener.
     */
    fun setup(
        context: Context,
        appSessionManager: AppSessionManager,
        recyclerView: RecyclerView,
        applicationList: MutableList<ApplicationData>
    ) {
        this.mContext = context
        this.appSessionManager = appSessionManager
        // The caller's list is stored by reference, so later appends, clears and selection changes
        // also show up in that list.
        applications = applicationList
        this.recyclerView = recyclerView
        val manager: RecyclerView.LayoutManager? =
            recyclerView.layoutManager
        // layoutManager is only assigned when the RecyclerView uses a LinearLayoutManager; the
        // scroll listener reads it through it.
        if (manager is LinearLayoutManager) {
            layoutManager = manager
        }
        attachScrollListener()
    }

    /**
     * Rebinds every row. The caller calls finishLoading afterwards so that scrolling can request
     * the next page.
     */
    fun appendApplications(appList: List<ApplicationData>) {
        applications.addAll(appList)
        notifyDataSetChanged()
    }

    fun finishLoading() {
        loading = false
    }



    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplicationViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.ipsdk_application_item, parent, false)
        return ApplicationViewHolder(view)
    }

    override fun onBindViewHolder(holder: ApplicationViewHolder, position: Int) {
        val application: ApplicationData = applications.get(position)
        holder.titleView.text = application.title
        ImageLoader.load(mContext, application.image_url!!, holder.imageView, R.drawable.ipsdk_broken_video_image)
        if (application.isSelected) {
            holder.selectedImageView.visibility = View.VISIBLE
            holder.containerLayout
                .setBackground(ContextCompat.getDrawable(mContext, R.drawable.ipsdk_application_list_selected_background))
        } else {
            holder.selectedImageView.visibility = View.GONE
            holder.containerLayout
                .setBackground(ContextCompat.getDrawable(mContext, R.drawable.ipsdk_application_list_unselected_background))
        }
        // The position is captured at bind time. Each list change calls notifyDataSetChanged,
        // which rebinds the rows, so the captured position follows the current list.
        holder.itemView.setOnClickListener { view -> onItemClicked(position, application, view) }
    }

    /**
     * Clicking an unselected item clears every flag, marks only that item and reports it. Clicking
     * the selected item clears all flags and reports null, so the list can end with no selection.
     */
    private fun onItemClicked(
        index: Int,
        applicationData: ApplicationData,
        view: View
    ) {
        if (!applications.get(index).isSelected) {
            for (data in applications) {
                data.isSelected = false
            }
            applications.get(index).isSelected = true
            onItemSelectListener.onItemSelected(index, applicationData)
        } else {
            for (data in applications) {
                data.isSelected = false
            }
            onItemSelectListener.onItemSelected(index, null)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return applications.size
    }

    fun clearApplications() {
        applications.clear()
        notifyDataSetChanged()
    }

    /**
     * onItemSelected receives null when the selection is cleared; onLoadMore is triggered by
     * scrolling near the end.
     */
    interface OnItemSelectListener {
        fun onItemSelected(index: Int, application: ApplicationData?)
        fun onLoadMore()
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their
     * content.
     */
    class ApplicationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val imageView: AppCompatImageView
        val selectedImageView: AppCompatImageView
        val containerLayout: ConstraintLayout

        init {
            titleView = itemView.findViewById(R.id.app_title)
            imageView = itemView.findViewById(R.id.iv_tour)
            selectedImageView = itemView.findViewById(R.id.selected_application_image)
            containerLayout = itemView.findViewById(R.id.cl_applicationPage_container)
        }
    }
}
