package com.evdato

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

class ZoomableOuterView : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Set true to take the current gesture from the children. It resets on ACTION_UP or
     * ACTION_CANCEL, so it lasts one gesture and must be set again for the next.
     */
    var overrideAllChildTouchEvents = false

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        var result = false
        if(overrideAllChildTouchEvents){
            // Intercepting sends the children ACTION_CANCEL and delivers the rest of the gesture
            // to onTouchEvent.
            result = true
        }else{
            result = super.onInterceptTouchEvent(ev)
        }
        if(ev != null){
            // if we process an UP or CANCEL event, we need to reset the override variable
            if(ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL){
                overrideAllChildTouchEvents = false
            }
        }
        return result
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // once this view has intercepted the gesture, its UP or CANCEL event comes here instead of onInterceptTouchEvent
        if (event != null && (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)) {
            overrideAllChildTouchEvents = false
        }
        return super.onTouchEvent(event)
    }

}
