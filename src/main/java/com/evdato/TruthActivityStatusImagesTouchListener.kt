package com.evdato

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import java.util.concurrent.atomic.AtomicReference

class TruthActivityStatusImagesTouchListener(val flag0: AtomicReference<Boolean?>, val flag1: AtomicReference<Boolean?>, val index: AtomicReference<Int?>, val flag3: AtomicReference<Boolean?>, val activity: TruthActivity, val flag5: AtomicReference<Boolean?>, val flag6: AtomicReference<Boolean?>, val scaleDetector: ScaleGestureDetector, val x0: AtomicReference<Float?>, val y0: AtomicReference<Float?>, val gestureDetector: GestureDetector) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return TruthActivity.onOverlayTouch(
            flag0,
            flag1,
            index,
            flag3,
            activity,
            flag5,
            flag6,
            scaleDetector,
            x0,
            y0,
            gestureDetector,
            view,
            event
        )
    }
}
