/*
 * Shows a list of Tour items in a RecyclerView. Each row has a title, an icon chosen by tour type,
 * and an action area that starts hidden. initialize must run first to supply the context, list and
 * listener. setTours replaces the list, and applyFilter re-sorts it by matching a localized label.
 * Tapping a row's title makes it the single selected position and redraws every row, so only that
 * row shows its action area; the show-me and guide-me icons pass the row's tour to the listener.
 */
package app.tour.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.Tour

class TourAdapter : RecyclerView.Adapter<TourAdapter.TourViewHolder>() {
    /**
     * -1 matches no index, so every action area stays hidden until a title is tapped.
     */
    private var selectedPosition = -1
    private lateinit var mContext: Context

    private fun onShowMeClicked(tour: Tour, view: View) {
        onItemClickListener.onShowMe(tour)
    }

    private fun onGuideMeClicked(tour: Tour, view: View) {
        onItemClickListener.onGuideMe(tour)
    }

    /**
     * notifyDataSetChanged rebinds all rows, which hides the old row's action area and shows the
     * new one. Tapping the same row again leaves it expanded, since nothing sets the value back to
     * -1.
     */
    private fun onPositionSelected(position: Int, view: View) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    private lateinit var onItemClickListener: TourClickListener
    private lateinit var tours: List<Tour>

    interface TourClickListener {
        fun onShowMe(tour: Tour)
        fun onGuideMe(tour: Tour)
    }

    /**
     * Must run before the adapter is bound or filtered: tours, mContext and the listener are
     * lateinit and throw if read while unset.
     */
    fun initialize(context: Context, tours: List<Tour>, onItemClickListener: TourClickListener) {
        this.mContext = context
        this.tours = tours
        this.onItemClickListener = onItemClickListener
    }

    /**
     * selectedPosition is kept, so the same index stays expanded even if it now holds a different
     * tour.
     */
    fun setTours(toursList: List<Tour>) {
        this.tours = toursList
        notifyDataSetChanged()
    }

    /**
     * Ascending tour_id; picked by the older filter.
     */
    class OldestFirstComparator: Comparator<Tour> {
        override fun compare(
            first: Tour,
            second: Tour
        ): Int {
            return compareValues(first.tour_id, second.tour_id)
        }
    }

    /**
     * Descending tour_id; used when no filter label matches.
     */
    class NewestFirstComparator: Comparator<Tour>{
        override fun compare(
            first: Tour,
            second: Tour
        ): Int {
            return compareValues(second.tour_id, first.tour_id)
        }

    }

    /**
     * Same descending tour_id order as NewestFirstComparator, so the recent filter and the
     * fallback branch sort alike.
     */
    class RecentComparator : Comparator<Tour>{
        override fun compare(
            first: Tour,
            second: Tour
        ): Int {
            return compareValues(second.tour_id, first.tour_id)
        }

    }

    /**
     * Ascending order of each tour's getUpperCaseTitle() value.
     */
    class AtoZComparator : Comparator<Tour> {
        override fun compare(first: Tour, second: Tour): Int {
            return compareValues(first.getUpperCaseTitle(), second.getUpperCaseTitle())
        }
    }

    class ZtoAComparator: Comparator<Tour> {
        override fun compare(first: Tour, second: Tour): Int {
            return compareValues(second.getUpperCaseTitle(), first.getUpperCaseTitle())
        }
    }

    /**
     * The parent supplies layout params, and attachToRoot is false because RecyclerView attaches
     * the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TourViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ipsdk_player_guide_item_v2, parent, false)
        return TourViewHolder(view)
    }

    /**
     * Looks up each child view once per inflated row, so binding reuses these references.
     */
    class TourViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tvTourTitle)
        val showMeIcon: AppCompatImageView = itemView.findViewById(R.id.iv_showMe)
        val guideMeIcon: AppCompatImageView = itemView.findViewById(R.id.iv_guideMe)
        val actionView: ConstraintLayout = itemView.findViewById(R.id.cl_action_view)
        val titleContainer:ConstraintLayout = itemView.findViewById(R.id.cl_titleContainer)
        val guideIcon:AppCompatImageView = itemView.findViewById(R.id.ivGuideIcon)
        val playGuidesText: AppCompatTextView = itemView.findViewById(R.id.tv_guideList_playGuides)
    }

    override fun onBindViewHolder(holder: TourViewHolder, position: Int) {
        val tourDetail = tours[position]
        holder.titleView.text = tourDetail.tour_title
        // A substring test, so any tour_type that contains "onboarding_tour" gets the tutorial
        // icon and loses guide-me.
        if (tourDetail.tour_type.contains("onboarding_tour")) {
            holder.guideMeIcon.visibility = View.GONE
            holder.guideIcon.setImageResource(R.drawable.ipsdk_tutorial_icon)
            holder.playGuidesText.visibility = View.GONE
        } else {
            holder.guideMeIcon.visibility = View.VISIBLE
            holder.playGuidesText.visibility = View.VISIBLE
            holder.guideIcon.setImageResource(R.drawable.ipsdk_ic_workflow_guide)
        }
        // Listeners are set again on every bind because holders are recycled; each closure
        // captures this bind's tour.
        holder.guideMeIcon.setOnClickListener {
            onGuideMeClicked(
                tourDetail,
                it
            )
        }
        holder.showMeIcon.setOnClickListener { onShowMeClicked(tourDetail, it) }
        if (selectedPosition == position) {
            holder.actionView.visibility = View.VISIBLE
        } else {
            holder.actionView.visibility = View.GONE
        }
        // Captures the position at bind time. Every list change calls notifyDataSetChanged, which
        // rebinds rows before a stale index could be tapped.
        holder.titleContainer.setOnClickListener {
            onPositionSelected(
                position,
                it
            )
        }
    }

    override fun getItemCount(): Int {
        return tours.size
    }

    /**
     * Compares against localized strings, so the label must match the resource text in the current
     * locale. null or any other value falls through to newest-first. sortedWith returns a new
     * stable-sorted list, so ties keep their previous order.
     */
    fun applyFilter(filter: String?) {
        if (filter == mContext.getString(R.string.player_filter_atoz)) {
            tours = tours.sortedWith(AtoZComparator())
        } else if (filter == mContext.getString(R.string.player_filter_ztoa)) {
            tours = tours.sortedWith(ZtoAComparator())
        } else if( filter == mContext.getString(R.string.player_filter_recent)) {
            tours = tours.sortedWith(RecentComparator())
        } else if (filter == mContext.getString(R.string.player_filter_older)) {
            tours = tours.sortedWith(OldestFirstComparator())
        } else {
            tours = tours.sortedWith(NewestFirstComparator())
        }
        notifyDataSetChanged()
    }
}
