/*
 * Converts between selection keys and list positions through the adapter's item IDs, which equal
 * positions.
 */
package com.evdato

import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.widget.RecyclerView

class BlockedAccountsItemKeyProvider(private val recyclerView: RecyclerView):
    ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {

    override fun getPosition(key: Long): Int {
        val viewHolder = recyclerView.findViewHolderForItemId(key)
        // Only a holder currently attached to the RecyclerView can be found, so a key for an
        // off-screen row maps to NO_POSITION.
        return viewHolder?.layoutPosition ?: RecyclerView.NO_POSITION
    }
    override fun getKey(position: Int): Long? {
        return recyclerView.adapter?.getItemId(position)
    }
}
