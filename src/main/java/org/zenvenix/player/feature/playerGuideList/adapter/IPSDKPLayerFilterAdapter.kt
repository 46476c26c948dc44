/*
 * Shows four sort options in a RecyclerView, puts an icon on the row whose text equals the
 * selected filter, and reports taps to an ItemClickListener. The option texts are read from string
 * resources when the adapter is built. The selection is kept as display text, so it matches only a
 * string equal to one of those resources.
 */
package org.zenvenix.player.feature.playerGuideList.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.player.R

internal class IPSDKPLayerFilterAdapter(private val context: Context) :
    RecyclerView.Adapter<IPSDKPLayerFilterAdapter.FilterViewHolder>() {

    private val filterTypes: Array<String> = arrayOf(
        context.getString(R.string.player_filter_atoz),
        context.getString(R.string.player_filter_ztoa),
        context.getString(R.string.player_filter_recent),
        context.getString(R.string.player_filter_older)
    )
    private var selectedFilter: String? = null
    private lateinit var onItemClickListener: ItemClickListener


    /**
     * Stores the initial selection without notifying the list, so it should run before the first
     * bind. A tap before this call throws, because the listener is lateinit.
     */
    fun setOnItemClickListener(onItemClickListener: ItemClickListener, filterVal: String?) {
        this.selectedFilter = filterVal
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Rebinds every row, so the old selection's icon is hidden and the new one is shown. Passing
     * null leaves no row marked.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedFilter(filterValue:String?) {
        selectedFilter = filterValue
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FilterViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.player_sdk_filter_items, parent,
            false
        )
    )

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val type = filterTypes[position]
        holder.titleView.text = type
        // GONE, rather than INVISIBLE, means unselected rows do not keep space for the icon.
        if (selectedFilter == type)
            holder.selectedIcon.visibility = View.VISIBLE
        else
            holder.selectedIcon.visibility = View.GONE

        // The listener gets the row's text, not its position.
        holder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(type)
        }
    }

    override fun getItemCount(): Int {
        return filterTypes.size
    }

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_filterItem)
        val selectedIcon: AppCompatImageView = itemView.findViewById(R.id.iv_SelectedfilterItem)

    }

    interface ItemClickListener {
        fun onItemClick(filterType: String?)
    }
}
