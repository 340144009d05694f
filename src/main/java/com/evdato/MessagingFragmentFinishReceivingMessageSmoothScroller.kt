package com.evdato

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearSmoothScroller

class MessagingFragmentFinishReceivingMessageSmoothScroller(
    private val pixelsNeededToScroll: Int,
    context: Context?
) :
    LinearSmoothScroller(context) {

    // Milliseconds per pixel chosen so the whole scroll takes about 105 ms regardless of distance.
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        return 105 / this.pixelsNeededToScroll.toFloat()
    }
}
