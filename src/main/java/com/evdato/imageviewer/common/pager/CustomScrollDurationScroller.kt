/*
 * Scroller that scales each startScroll duration by a settable factor, truncating: 2.0 turns 250
 * ms into 500 ms, and 0.5 turns 251 ms into 125 ms.
 */
package com.evdato.imageviewer.common.pager

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class CustomScrollDurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

  private var scrollFactor = 1.0

  fun setScrollDurationFactor(scrollFactor: Double) {
    this.scrollFactor = scrollFactor
  }

  override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
    super.startScroll(startX, startY, dx, dy, (duration * scrollFactor).toInt())
  }
}
