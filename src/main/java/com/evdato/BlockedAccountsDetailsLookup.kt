/*
 * Tells the selection library which row lies under a touch. findChildViewUnder locates the row
 * view, and its holder type decides the answer: option rows and empty header rows return their
 * position-keyed details. Account rows, or touches between rows, yield null, which the library
 * treats as no item.
 */
package com.evdato

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class BlockedAccountsDetailsLookup(private val recyclerView: RecyclerView):
    ItemDetailsLookup<Long>() {

    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        val view: View? = recyclerView.findChildViewUnder(event.x, event.y)
        // The holder is looked up again in each check and cast. Any row kind not tested here falls
        // through to null.
        return if (view != null && recyclerView.getChildViewHolder(view) is BlockedAccountsAdapter.BlockAccountOptionViewHolder) {
            val blockAccountOptionViewHolder = recyclerView.getChildViewHolder(view) as BlockedAccountsAdapter.BlockAccountOptionViewHolder
            blockAccountOptionViewHolder.getItemDetails()
        } else if (view != null && recyclerView.getChildViewHolder(view) is BlockedAccountsAdapter.EmptyPlaceholderViewHolder) {
            val emptyPlaceholderViewHolder = recyclerView.getChildViewHolder(view) as BlockedAccountsAdapter.EmptyPlaceholderViewHolder
            emptyPlaceholderViewHolder.getItemDetails()
        } else {
            //blocked accounts cannot be selected
            null
        }
    }
}
