package com.evdato

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.atomic.AtomicReference

class MessagingFragmentRecordAudioTouchListener(private val booleanRef0: AtomicReference<Boolean?>, private val booleanRef1: AtomicReference<Boolean?>, private val intRef2: AtomicReference<Int?>, private val booleanRef3: AtomicReference<Boolean?>, private val fragment: MessagingFragment, private val point: PointF, private val distance6: Double, private val distance7: Double, private val distance8: Double, private val floatRef9: AtomicReference<Float?>, private val booleanRef10: AtomicReference<Boolean?>, private val flag11: Boolean, private val flag12: Boolean, private val booleanRef13: AtomicReference<Boolean?>, private val booleanRef14: AtomicReference<Boolean?>, private val floatRef15: AtomicReference<Float?>, private val floatRef16: AtomicReference<Float?>) :
    View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return MessagingFragment.handleTouch(booleanRef0, booleanRef1,
            intRef2, booleanRef3, fragment, point, distance6,
            distance7, distance8, floatRef9, booleanRef10, flag11,
            flag12, booleanRef13, booleanRef14, floatRef15, floatRef16,
            view, event)
    }
}
