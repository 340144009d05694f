/*
 * Maps selection keys to adapter item ids and back, looking up the bound view holder first and
 * falling back to the key itself as a position.
 */
package com.evdato

import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.widget.RecyclerView

class ExtrasItemKeyProvider (private val recyclerView: RecyclerView)
    : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {

    /**
     * Returns null while no adapter is attached.
     */
    override fun getKey(position: Int): Long? =
        recyclerView.adapter?.getItemId(position)

    override fun getPosition(key: Long): Int {
        val viewHolder = recyclerView.findViewHolderForItemId(key)
        return viewHolder?.layoutPosition ?: key.toInt() // the key is the item id, which is its position
    }
}
