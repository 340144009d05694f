package com.evdato.imageviewer.common.pager

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.evdato.imageviewer.common.gestures.detector.SimpleOnGestureListener

// Pager of PhotoViews: reports single taps (except one a PhotoView's audio button asked to ignore)
// and survives the pointer-index errors ViewPager throws during pinch zooming.
class MultiTouchViewPager @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : CustomScrollDurationViewPager(context, attrs) {

  var ignoreOneSingleTap = false
  var onSingleTap: () -> Unit = {}

  private val tapDetector = GestureDetector(context, SimpleOnGestureListener({
    if (ignoreOneSingleTap) ignoreOneSingleTap = false else onSingleTap()
    false
  }, { false }))

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    tapDetector.onTouchEvent(ev)
    return super.dispatchTouchEvent(ev)
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
    try { super.onInterceptTouchEvent(ev) } catch (e: IllegalArgumentException) { false }

  override fun onTouchEvent(ev: MotionEvent): Boolean =
    try { super.onTouchEvent(ev) } catch (e: IllegalArgumentException) { false }
}
