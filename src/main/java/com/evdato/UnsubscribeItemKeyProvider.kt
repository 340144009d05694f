/*
 * Maps selection keys to adapter item ids and back; a key resolves to the layout position of the
 * holder found for that id, or NO_POSITION when none is found.
 */
package com.evdato

import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.widget.RecyclerView

class UnsubscribeItemKeyProvider(private val recyclerView: RecyclerView)
    : ItemKeyProvider<Long>(SCOPE_MAPPED) {
    override fun getKey(position: Int): Long? = recyclerView.adapter?.getItemId(position)
    override fun getPosition(key: Long): Int {
        return recyclerView.findViewHolderForItemId(key)?.layoutPosition ?: RecyclerView.NO_POSITION
    }
}
