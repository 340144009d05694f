package com.evdato

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView item click Kotlin extensions for the basic implementation of ItemClickSupport
 * calling "onItemClick" and "onItemLongClick" functions directly in a recycle view.
 *
 * e.g
 * recycleView.onItemClick { parent, position, view ->
   }

 */




/**
 * An explicit function to add and initialize the ItemClickSupport.
 *
 * @receiver RecyclerView instance
 * @param configuration Block to execute just after ItemClickSupport has been created
 * @return the ItemClickSupport that was attached to this RecyclerView
 */
fun RecyclerView.addItemClickSupport(configuration: ItemClickSupport.() -> Unit = {}): ItemClickSupport =
    ItemClickSupport.addTo(this).also(configuration)

/**
 * An explicit function to remove the ItemClickSupport.
 *
 * @receiver RecyclerView instance
 * @return the ItemClickSupport that was detached from this RecyclerView
 */
fun RecyclerView.removeItemClickSupport(): ItemClickSupport = ItemClickSupport.removeFrom(this)

/**
 * Sets the item click lambda onClick(RecyclerView, position, view).
 *
 * Adds a new ItemClickSupport.
 *
 * @param onClick OnItemClickListener lambda
 */
fun RecyclerView.onItemClick(onClick: (recyclerView: RecyclerView, position: Int, view: View) -> Unit) {
    // Only the click lambda is set here; long-click handling needs its own onItemLongClick call.
    addItemClickSupport { onItemClick(onClick) }
}

/**
 * Sets the item long click lambda onLongClick(RecyclerView, position, view).
 *
 * Adds a new ItemClickSupport.
 *
 * @param onLongClick OnItemLongClickListener lambda
 */
fun RecyclerView.onItemLongClick(onLongClick: (recyclerView: RecyclerView, position: Int, view: View) -> Boolean) {
    // Unlike onItemClick, this lambda returns a Boolean, which is handed to
    // ItemClickSupport.onItemLongClick with the listener.
    addItemClickSupport { onItemLongClick(onLongClick) }
}
