/*
 * An `EditText` that sends the cut, copy and paste context-menu actions to an optional listener
 * first. The listener consumes an action by returning true; otherwise the platform's default
 * handling runs. It also reports release of the back key, before the input method sees it, to a
 * hide-keyboard listener without consuming the event.
 */
package com.evdato

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

class CutCopyPasteEditText : AppCompatEditText {
    interface OnCutCopyPasteListener {
        fun onCut(): Boolean
        fun onCopy(): Boolean
        fun onPaste(): Boolean
    }

    private var mOnCutCopyPasteListener: OnCutCopyPasteListener? = null
    private var appCompatEditTextHideKeyboardPressedListener: AppCompatEditTextHideKeyboardPressedListener? = null

    fun setOnCutCopyPasteListener(onCutCopyPasteListener: OnCutCopyPasteListener?) {
        mOnCutCopyPasteListener = onCutCopyPasteListener
    }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}

    /**
     * For example, a paste whose listener returns false, or with no listener set, falls through to
     * the normal system paste. Ids other than cut, copy and paste always go straight to `super`.
     */
    override fun onTextContextMenuItem(id: Int): Boolean {
        return when(id) {
            android.R.id.cut -> if(onCut()) true else super.onTextContextMenuItem(id)
            android.R.id.copy -> if(onCopy()) true else super.onTextContextMenuItem(id)
            android.R.id.paste -> if(onPaste()) true else super.onTextContextMenuItem(id)
            else -> super.onTextContextMenuItem(id)
        }
    }

    /**
     * Returns false when no listener is set, so `onTextContextMenuItem` performs the default cut.
     */
    fun onCut(): Boolean {
        mOnCutCopyPasteListener?.let {
            return it.onCut()
        }
        return false
    }

    fun onCopy(): Boolean {
        mOnCutCopyPasteListener?.let {
            return it.onCopy()
        }
        return false
    }

    fun onPaste(): Boolean {
        mOnCutCopyPasteListener?.let {
            return it.onPaste()
        }
        return false
    }

    fun setOnHideKeyboardPressed(appCompatEditTextHideKeyboardPressedListener: AppCompatEditTextHideKeyboardPressedListener) {
        this.appCompatEditTextHideKeyboardPressedListener = appCompatEditTextHideKeyboardPressedListener
    }

    /**
     * Only the `ACTION_UP` half of a back press notifies the listener, so one press reports once.
     * The event is still passed to `super`, and its result is returned unchanged.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            appCompatEditTextHideKeyboardPressedListener?.onHideKeyboardPressed()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
