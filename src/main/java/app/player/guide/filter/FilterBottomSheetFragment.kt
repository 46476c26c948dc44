/*
 * Shows a bottom sheet listing filter choices and reports the chosen one to a registered listener.
 * The initial selection arrives through fragment arguments. It is read in onCreateView and handed
 * to the list adapter, which calls onItemClick as rows are tapped. Tapping only changes the
 * pending selection and its highlight. The listener hears the result once, when Done or Clear is
 * pressed, and then the sheet dismisses itself.
 */
package app.player.guide.filter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.player.R
import org.zenvenix.player.feature.playerGuideList.adapter.IPSDKPLayerFilterAdapter

class FilterBottomSheetFragment : BottomSheetDialogFragment(), IPSDKPLayerFilterAdapter.ItemClickListener {

    private var rootView: View? = null
    private lateinit var mContext: Context
    private var recyclerView: RecyclerView? = null
    private var adapter: IPSDKPLayerFilterAdapter? = null
    private var listener: FilterTypeSelectedListener? = null
    private var clearButton: AppCompatTextView? = null
    private var doneButton: AppCompatTextView? = null
    /**
     * This is an instance property, so the factory must construct the fragment before it can read
     * the key to store the argument.
     */
    private val argumentKey = "selected_filter"
    private var selectedFilter: String? = null

    interface FilterTypeSelectedListener{
        fun onFilterTypeSelected(selectedFilter: String?)
    }

    companion object Factory{
        /**
         * Storing the selection in arguments lets it survive the system recreating the fragment,
         * unlike the plain fields below.
         */
        fun newInstance(selectedFilter: String?): FilterBottomSheetFragment{
            val filterBottomSheetFragment = FilterBottomSheetFragment()
            val args = Bundle()
            args.putString(filterBottomSheetFragment.argumentKey, selectedFilter)
            filterBottomSheetFragment.arguments = args
            return filterBottomSheetFragment
        }
    }

    /**
     * The listener is held only in a field, so a fragment recreated by the system starts with none
     * and reports nothing until this is called again.
     */
    fun setFilterTypeSelectedListener(listener: FilterTypeSelectedListener){
        this.listener = listener
    }

    override fun getTheme(): Int {
        return R.style.IPSDKBottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.player_sdk_guide_filter_bottom_sheet, container, false)
        mContext = requireActivity()
        // The selection is read before setupRecyclerView runs, so the adapter can highlight it
        // immediately; mContext must also be assigned before then.
        selectedFilter = arguments?.getString(argumentKey, null)
        bindViews()
        setupRecyclerView()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The selection is only held locally and highlighted here; the listener is not told until Done
     * or Clear.
     */
    override fun onItemClick(selectedFilter: String?) {
        this.selectedFilter = selectedFilter
        adapter?.setSelectedFilter(selectedFilter)
    }

    //region UI Related Methods
    private fun bindViews(){
        recyclerView = rootView?.findViewById(R.id.rv_filterBottomSheet)
        clearButton = rootView?.findViewById(R.id.tv_clearFilter_bottomSheet)
        doneButton = rootView?.findViewById(R.id.tv_doneFilter_bottomSheet)
        // Clearing reports no selected filter to the listener
        clearButton?.setOnClickListener {
            selectedFilter = null
            applyAndDismiss()
        }
        doneButton?.setOnClickListener {
            applyAndDismiss()
        }
    }

    private fun setupRecyclerView(){
        recyclerView?.layoutManager = LinearLayoutManager(mContext)
        adapter = IPSDKPLayerFilterAdapter(mContext)
        adapter?.setOnItemClickListener(this, null)
        recyclerView?.adapter = adapter
        adapter?.setSelectedFilter(selectedFilter)
    }

    //endregion

    private fun applyAndDismiss(){
        // With no listener set, the sheet still dismisses, but the selection is lost.
        listener?.onFilterTypeSelected(selectedFilter)
        dismiss()
    }
}
