/*
 * Keeps LinearLayoutManager's constructors, which default to vertical orientation and normal
 * order, and changes only how a failure while laying out children is handled.
 */
package org.zenvenix.player.feature.details.adapter

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * A [LinearLayoutManager] that logs and swallows an [IndexOutOfBoundsException]
 * thrown while laying out its children.
 */
class PlayerWrapContentLinearLayoutManager @JvmOverloads constructor(
    context: Context?,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Timber.e("Error, IndexOutOfBoundsException in RecyclerView happens".plus(e))
        }
    }
}
