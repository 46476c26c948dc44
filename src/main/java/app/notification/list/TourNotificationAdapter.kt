/*
 * Shows tours as rows, each with a title and a "show again" view that passes its tour to a
 * listener. setupAdapter must run first: the list and listener are lateinit, so counting or
 * binding before that throws UninitializedPropertyAccessException. updateTours swaps in a new list
 * and removeTour edits the current one, and both redraw every row.
 */
package app.notification.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.Tour

class TourNotificationAdapter : RecyclerView.Adapter<TourNotificationAdapter.TourViewHolder>() {


    private lateinit var onItemClickListener: TourItemClickListener
    private lateinit var context: Context
    private lateinit var tours: MutableList<Tour>

    fun setupAdapter(
        context: Context,
        tours: MutableList<Tour>,
        onItemClickListener: TourItemClickListener
    ) {
        this.context = context
        this.tours = tours
        this.onItemClickListener = onItemClickListener
    }

    fun updateTours(toursList: List<Tour>) {
        // The cast keeps the caller's list object itself, so later removeTour calls remove from
        // that same list.
        tours = toursList as MutableList<Tour>
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TourViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.ipsdk_notificationlist_item, parent, false)
        return TourViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TourViewHolder, position: Int) {
        val tourDetail = tours[position]
        holder.titleView.text = tourDetail.tour_title
        // Only this view is clickable; the lambda holds the tour bound at this position, and
        // rebinding replaces it.
        holder.showAgainView.setOnClickListener {
            onItemClickListener.onItemClick(tourDetail)
        }
    }

    override fun getItemCount(): Int {
        return tours.size
    }

    fun removeTour(item: Tour) {
        // Removes the first element equal to item; if none matches the list is unchanged but still
        // redrawn.
        tours.remove(item)
        notifyDataSetChanged()
    }

    class TourViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tvNotificationView_title)
        val showAgainView: TextView = itemView.findViewById(R.id.tvNotificationShowAgain)
    }

     interface TourItemClickListener {
         fun onItemClick(tour: Tour)
     }
}
