/*
 * Maps between adapter positions and Long item ids for the RecyclerView selection library, so the
 * adapter has to report stable ids for keys to mean anything.
 */
package com.evdato

import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.widget.RecyclerView

/**
 * Allow item selection for the recyclerview list items
 */
class MyItemKeyProvider(private val recyclerView: RecyclerView) :
    ItemKeyProvider<Long>(SCOPE_MAPPED) {

    override fun getKey(position: Int): Long? {
        // Null when no adapter is set.
        return recyclerView.adapter?.getItemId(position)
    }

    override fun getPosition(key: Long): Int {
        // Only finds items that currently have a view holder, so an id scrolled out of view yields
        // NO_POSITION.
        val viewHolder = recyclerView.findViewHolderForItemId(key)
        return viewHolder?.layoutPosition ?: RecyclerView.NO_POSITION
    }
}
