/*
 * A touch listener that holds gesture state and settings and passes them, together with each view
 * and event, to MessagingFragment.handleTouch. The AtomicReference arguments and the PointF are
 * the same objects on every call, so whatever handleTouch stores in them carries over from one
 * event to the next. The plain Double and Boolean values are fixed when the listener is built.
 */
package com.evdato

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.atomic.AtomicReference

class MessagingFragmentRecordAudioTouchListener(private val isRecording: AtomicReference<Boolean?>, private val isCancelled: AtomicReference<Boolean?>, private val activePointerId: AtomicReference<Int?>, private val isLocked: AtomicReference<Boolean?>, private val fragment: MessagingFragment, private val downPoint: PointF, private val cancelDistance: Double, private val lockDistance: Double, private val touchSlop: Double, private val startTime: AtomicReference<Float?>, private val isDragging: AtomicReference<Boolean?>, private val isRtl: Boolean, private val vibrates: Boolean, private val isHorizontalDrag: AtomicReference<Boolean?>, private val isVerticalDrag: AtomicReference<Boolean?>, private val translationX: AtomicReference<Float?>, private val translationY: AtomicReference<Float?>) :
    View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // The Boolean from handleTouch is this listener's answer, so it alone decides whether the
        // view's own touch handling is skipped.
        return MessagingFragment.handleTouch(isRecording, isCancelled,
            activePointerId, isLocked, fragment, downPoint, cancelDistance,
            lockDistance, touchSlop, startTime, isDragging, isRtl,
            vibrates, isHorizontalDrag, isVerticalDrag, translationX, translationY,
            view, event)
    }
}
