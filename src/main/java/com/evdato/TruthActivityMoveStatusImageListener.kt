/*
 * A bottom sheet listener that moves one status image one slot earlier or later in the activity's
 * status_urls list by swapping it with its neighbour, then refreshes the grid adapter so the new
 * order shows.
 */
package com.evdato

class TruthActivityMoveStatusImageListener(val modalBottomSheet:ModalBottomSheet3Options, private val position:Int, private val activity:TruthActivity):
    ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {

    override fun cancelBtnPressed() {

        modalBottomSheet.dismiss()
    }

    override fun firstBtnPressed() {
        modalBottomSheet.dismiss()
        // Clamped at the first slot; for position 0 this swaps the element with itself and nothing
        // moves.
        val newPosition = Math.max(position - 1, 0)
        val priorElement = activity.status_urls.get(newPosition)
        activity.status_urls.set(newPosition, activity.status_urls.get(position))
        activity.status_urls.set(position, priorElement)
        activity.statusImagesGridViewAdapter!!.notifyDataSetChanged()
    }

    /**
     * Nothing happens here, and the sheet stays open.
     */
    override fun secondBtnPressed() {

    }

    override fun thirdBtnPressed() {
        modalBottomSheet.dismiss()
        // Clamped at the last slot; with 5 images and position 4, newPosition stays 4 and the swap
        // does nothing.
        val newPosition = Math.min(position + 1, activity.status_urls.size - 1)
        val laterElement = activity.status_urls.get(newPosition)
        activity.status_urls.set(newPosition, activity.status_urls.get(position))
        activity.status_urls.set(position, laterElement)
        activity.statusImagesGridViewAdapter!!.notifyDataSetChanged()
    }

}
