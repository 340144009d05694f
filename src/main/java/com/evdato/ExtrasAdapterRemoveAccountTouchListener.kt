package com.evdato

import android.view.MotionEvent
import android.view.View
import java.util.concurrent.atomic.AtomicReference

class ExtrasAdapterRemoveAccountTouchListener(
    private val initialValue: Float,
    private val firstFlag: AtomicReference<Boolean?>,
    private val secondFlag: AtomicReference<Boolean?>,
    private val adapter: ExtrasAdapter,
    private val key: String
) : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return ExtrasAdapter.onTouchLambda(initialValue, firstFlag, secondFlag, adapter, key, view, motionEvent)
    }
}
