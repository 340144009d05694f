/*
 * Routes clicks and long clicks on RecyclerView items to callbacks that receive the adapter
 * position. One instance per RecyclerView lives in a view tag, so addTo returns the same one
 * again. Each child view gets the shared listeners when it attaches, provided a callback is set
 * and its holder does not refuse through ItemClickSupportViewHolder.
 */
package com.evdato

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {
    private var onItemClickListener: ((recyclerView: RecyclerView, position: Int, view: View) -> Unit)? = null
    private var onItemLongClickListener: ((recyclerView: RecyclerView, position: Int, view: View) -> Boolean)? = null

    private val onClickListener = View.OnClickListener { v ->
        val position = recyclerView.getChildViewHolder(v).adapterPosition
        // NO_POSITION comes back for a removed item or while the adapter awaits a new layout, so
        // such clicks are dropped.
        if (position != RecyclerView.NO_POSITION) onItemClickListener?.invoke(recyclerView, position, v)
    }

    private val onLongClickListener = View.OnLongClickListener { v ->
        val position = recyclerView.getChildViewHolder(v).adapterPosition
        // The long click is consumed only for a valid position whose callback returns true; with
        // no callback set it is not consumed.
        position != RecyclerView.NO_POSITION && onItemLongClickListener?.invoke(recyclerView, position, v) == true
    }

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            val holder = recyclerView.getChildViewHolder(view)
            // Holders that do not implement ItemClickSupportViewHolder get the listener;
            // implementers can opt out per item.
            if (onItemClickListener != null && (holder !is ItemClickSupportViewHolder || holder.isClickable())) {
                view.setOnClickListener(onClickListener)
            }
            if (onItemLongClickListener != null && (holder !is ItemClickSupportViewHolder || holder.isLongClickable())) {
                view.setOnLongClickListener(onLongClickListener)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    init {
        recyclerView.setTag(R.id.item_click_support, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
    }

    fun onItemClick(listener: (recyclerView: RecyclerView, position: Int, view: View) -> Unit): ItemClickSupport {
        onItemClickListener = listener
        return this
    }

    fun onItemLongClick(listener: (recyclerView: RecyclerView, position: Int, view: View) -> Boolean): ItemClickSupport {
        onItemLongClickListener = listener
        return this
    }

    private fun detach() {
        recyclerView.removeOnChildAttachStateChangeListener(attachListener)
        recyclerView.setTag(R.id.item_click_support, null)
    }

    companion object {
        fun addTo(view: RecyclerView): ItemClickSupport =
            view.getTag(R.id.item_click_support) as? ItemClickSupport ?: ItemClickSupport(view)

        /**
         * detach only unregisters the attach listener and clears the tag, so children that already
         * got click listeners keep them.
         */
        fun removeFrom(view: RecyclerView): ItemClickSupport = addTo(view).also { it.detach() }
    }
}

// The plain form of RecyclerView.onItemClick, e.g. onItemClick(recyclerView) { recyclerView, position, view -> }
fun onItemClick(recyclerView: RecyclerView, onClick: (recyclerView: RecyclerView, position: Int, view: View) -> Unit) {
    recyclerView.onItemClick(onClick)
}
