package com.evdato

import android.view.MotionEvent

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class UnsubscribeDetailsLookup(private val recyclerView: RecyclerView)
    : ItemDetailsLookup<Long>() {

    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        // get the item's view
        val view = recyclerView.findChildViewUnder(event.x, event.y)
        // Only switch rows yield details; header rows and touches on empty space return null, so
        // selection ignores them.
        if (view != null) {
            // get the item's viewholder
            if (recyclerView.getChildViewHolder(view) is UnsubscribeAdapter.UnsubscribeViewHolder) {
                // cast the generic ViewHolder to the unsubscribe row implementation
                val unsubscribeViewHolder = recyclerView.getChildViewHolder(view) as UnsubscribeAdapter.UnsubscribeViewHolder
                // return the details of the current item over which a MotionEvent occurred
                return unsubscribeViewHolder.getItemDetails()
            }
        }
        return null
    }
}
