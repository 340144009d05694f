/*
 * Passes every touch on the status images grid to the static TruthActivity.onStatusImagesTouch,
 * together with the gesture and scale detectors and a set of AtomicReference holders. Because the
 * holders are shared references, state set during one event (such as down position, slop, long
 * press, scaling or multi-touch) is still there for the next event, and it is also visible to any
 * other code holding the same references.
 */
package com.evdato

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import java.util.concurrent.atomic.AtomicReference

class TruthActivityStatusImagesTouchListener(val isScaling: AtomicReference<Boolean?>, val overlayOpened: AtomicReference<Boolean?>, val touchedIndex: AtomicReference<Int?>, val movedBeyondSlop: AtomicReference<Boolean?>, val activity: TruthActivity, val isMultiTouch: AtomicReference<Boolean?>, val isLongPressed: AtomicReference<Boolean?>, val scaleDetector: ScaleGestureDetector, val downX: AtomicReference<Float?>, val downY: AtomicReference<Float?>, val gestureDetector: GestureDetector) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Argument order must match the callee exactly: several arguments share the type
        // AtomicReference<Boolean?>, so swapping two of them would still compile. The returned
        // Boolean decides whether the event is consumed.
        return TruthActivity.onStatusImagesTouch(
            isScaling,
            overlayOpened,
            touchedIndex,
            movedBeyondSlop,
            activity,
            isMultiTouch,
            isLongPressed,
            scaleDetector,
            downX,
            downY,
            gestureDetector,
            view,
            event
        )
    }
}
