/*
 * A ConstraintLayout that takes every touch gesture for itself, so none of its child views ever
 * receive touch events.
 */
package com.evdato

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.constraintlayout.widget.ConstraintLayout

class AbsorbAllTouchesConstraintLayout : ConstraintLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Interception starts at ACTION_DOWN, so the whole gesture goes to this layout's own
     * onTouchEvent and touch listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true //intercept every touch so children never receive it
    }
}
