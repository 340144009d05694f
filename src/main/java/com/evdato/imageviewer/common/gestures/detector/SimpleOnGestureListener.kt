/*
 * Sends confirmed single taps and double taps to the two given lambdas, whose results become the
 * detector callbacks' return values.
 */
package com.evdato.imageviewer.common.gestures.detector

import android.view.GestureDetector
import android.view.MotionEvent

class SimpleOnGestureListener(
  private val onSingleTap: (MotionEvent) -> Boolean,
  private val onDoubleTapped: (MotionEvent) -> Boolean
) : GestureDetector.SimpleOnGestureListener() {

  override fun onSingleTapConfirmed(e: MotionEvent): Boolean = onSingleTap(e)

  override fun onDoubleTap(e: MotionEvent): Boolean = onDoubleTapped(e)
}
