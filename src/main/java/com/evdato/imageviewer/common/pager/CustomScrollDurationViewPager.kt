/*
 * At construction, reflection swaps in a CustomScrollDurationScroller that reuses ViewPager's own
 * interpolator, so setScrollDurationFactor can scale how long page changes take. If the reflection
 * throws, mScroller stays null.
 */
package com.evdato.imageviewer.common.pager

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager
import java.lang.reflect.Field

open class CustomScrollDurationViewPager : androidx.viewpager.widget.ViewPager {

  private var mScroller: CustomScrollDurationScroller? = null

  constructor(context: Context?) : super(context!!) {
    postInitViewPager()
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
    postInitViewPager()
  }

  // Swaps ViewPager's private scroller for one whose scroll duration can be scaled
  private fun postInitViewPager() {
    try {
      // These field names must match ViewPager's private members exactly, or getDeclaredField
      // throws and the swap is skipped.
      val scroller: Field = androidx.viewpager.widget.ViewPager::class.java.getDeclaredField(
        "mScroller"
      )
      scroller.isAccessible = true
      val interpolator: Field = androidx.viewpager.widget.ViewPager::class.java.getDeclaredField(
        "sInterpolator"
      )
      interpolator.isAccessible = true
      mScroller = CustomScrollDurationScroller(
        context,
        interpolator.get(null) as Interpolator
      )
      scroller.set(this, mScroller)
    } catch (e: Exception) {
      // nothing to do here
    }
  }

  fun setScrollDurationFactor(scrollFactor: Double) {
    // Has no effect when the scroller swap did not succeed.
    mScroller?.setScrollDurationFactor(scrollFactor)
  }
}
