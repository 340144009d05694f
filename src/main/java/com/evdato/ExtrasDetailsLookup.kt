/*
 * Maps a touch on the recycler view to the selection details of the row under it, for the
 * recyclerview-selection library. getItemDetails finds the child view at the event's coordinates
 * and tests its holder against seven ExtrasAdapter holder types. When one matches, it returns that
 * holder's own details; empty space or any other holder type gives null.
 */
package com.evdato

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

/**
 * The Long type argument fixes every returned ItemDetails to Long selection keys.
 */
class ExtrasDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {
    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        // Coordinates are taken relative to the RecyclerView, and the result is null when no child
        // lies there, such as in a gap between rows.
        val view = recyclerView.findChildViewUnder(event.x, event.y)
        // Each branch repeats the null check and calls getChildViewHolder twice, once to test the
        // type and once to cast, and the first matching branch wins.
        return when {
            view != null
                    && recyclerView.getChildViewHolder(view)
                        is ExtrasAdapter.AccountViewHolder -> {
                (recyclerView.getChildViewHolder(view)
                        as ExtrasAdapter.AccountViewHolder).getItemDetails()
            }
            view != null
                    && recyclerView.getChildViewHolder(view)
                        is ExtrasAdapter.BlockedAccountsViewHolder -> {
                (recyclerView.getChildViewHolder(view)
                        as ExtrasAdapter.BlockedAccountsViewHolder).getItemDetails()
            }
            view != null
                    && recyclerView.getChildViewHolder(view)
                        is ExtrasAdapter.MultilineViewHolder -> {
                (recyclerView.getChildViewHolder(view)
                        as ExtrasAdapter.MultilineViewHolder).getItemDetails()
            }
            view != null
                    && recyclerView.getChildViewHolder(view)
                        is ExtrasAdapter.SectionHeaderTitledViewHolder -> {
                (recyclerView.getChildViewHolder(view)
                        as ExtrasAdapter.SectionHeaderTitledViewHolder).getItemDetails()
            }
            view != null
                    && recyclerView.getChildViewHolder(view)
                        is ExtrasAdapter.SectionHeaderEmptyViewHolder -> {
                (recyclerView.getChildViewHolder(view)
                        as ExtrasAdapter.SectionHeaderEmptyViewHolder).getItemDetails()
            }
            view != null
                    && recyclerView.getChildViewHolder(view)
                        is ExtrasAdapter.FooterViewHolder -> {
                (recyclerView.getChildViewHolder(view)
                        as ExtrasAdapter.FooterViewHolder).getItemDetails()
            }
            // This is the last type checked, so any other holder falls to the else branch, whose
            // null the selection library reads as no item under the touch.
            view != null
                    && recyclerView.getChildViewHolder(view)
                        is ExtrasAdapter.StatusUpdateTodaysConditionViewHolder -> {
                (recyclerView.getChildViewHolder(view)
                        as ExtrasAdapter.StatusUpdateTodaysConditionViewHolder).getItemDetails()
            }
            else -> null
        }
    }
}
