/*
 * Forwards every touch on a view to ExtrasAdapter.onRemoveAccountTouch, along with the density,
 * both shared flags, the adapter and the account given at construction, and returns that
 * function's result.
 */
package com.evdato

import android.view.MotionEvent
import android.view.View
import java.util.concurrent.atomic.AtomicReference

class ExtrasAdapterRemoveAccountTouchListener(
    private val density: Float,
    private val deleteAboutToBePressed: AtomicReference<Boolean?>,
    private val touchDowned: AtomicReference<Boolean?>,
    private val adapter: ExtrasAdapter,
    private val account: String
) : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return ExtrasAdapter.onRemoveAccountTouch(density, deleteAboutToBePressed, touchDowned, adapter, account, view, motionEvent)
    }
}
