/*
 * Tells the selection library which list item lies under a touch, returning details only for rows
 * held by TruthMessageListViewHolder and null for empty space or other row types, so only those
 * rows can be selected.
 */
package com.evdato

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class MyDetailsLookup(private val recyclerView : RecyclerView) : ItemDetailsLookup<Long>() {
    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        val view = recyclerView.findChildViewUnder(event.x, event.y)
        if (view != null && recyclerView.getChildViewHolder(view) is MessageListAdapter.TruthMessageListViewHolder) {
            val truthMessageListViewHolder = recyclerView.getChildViewHolder(view) as MessageListAdapter.TruthMessageListViewHolder
            return truthMessageListViewHolder.getItemDetails()
        }
        return null
    }
}
