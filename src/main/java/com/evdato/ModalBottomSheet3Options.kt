/*
 * Shows a bottom sheet with three titled option buttons and a cancel button, and forwards each tap
 * to one listener. The titles and hideSecondOption are copied into the views once, during
 * setupDialog, so they must be set before the sheet is shown. The listener, by contrast, is looked
 * up at each tap. Cancelling the dialog reports to the same cancelBtnPressed as the cancel button.
 */
package com.evdato

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ModalBottomSheet3Options: BottomSheetDialogFragment() {

    /**
     * While this is null, taps on any button do nothing.
     */
    var bottomSheetOnClickListener: BottomSheet3OptionsOnClickListener? = null
    var hideSecondOption = false
    /**
     * Titles are written to the buttons only in setupDialog; changing them later does not update a
     * sheet that is already showing.
     */
    var firstOptionTitle = "Retry"
    var secondOptionTitle = "Edit and Retry"
    var thirdOptionTitle = "Delete"

    interface BottomSheet3OptionsOnClickListener {
        fun firstBtnPressed()
        fun secondBtnPressed()
        fun thirdBtnPressed()
        fun cancelBtnPressed()
    }

    companion object {
        /**
         * Both arguments are ignored; the result is a new instance with default titles.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) = ModalBottomSheet3Options()

        const val TAG = "ModalBottomSheet"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.fragment_modal_bottom_sheet_3_options, null)

        val firstBtn = contentView.findViewById<AppCompatButton>(R.id.firstBtn)!!
        firstBtn.text = firstOptionTitle
        firstBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.firstBtnPressed()
            }
        }


        // The handler is bound even when the button is hidden below, so hiding changes only
        // visibility.
        val secondBtn = contentView.findViewById<AppCompatButton>(R.id.secondBtn)!!
        secondBtn.text = secondOptionTitle
        secondBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.secondBtnPressed()
            }
        }

        val thirdBtn = contentView.findViewById<AppCompatButton>(R.id.thirdBtn)!!
        thirdBtn.text = thirdOptionTitle
        thirdBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.thirdBtnPressed()
            }
        }

        // Only the second button can be hidden; the other buttons keep the visibility that the
        // layout gives them.
        if (hideSecondOption) {
            secondBtn.visibility = View.GONE
        } else {
            secondBtn.visibility = View.VISIBLE
        }

        // This handler does not dismiss the sheet itself.
        val cancelBtn = contentView.findViewById<AppCompatButton>(R.id.cancelBtn)!!
        cancelBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.cancelBtnPressed()
            }
        }

        dialog.setContentView(contentView)

        // This cast works only after setContentView gives contentView a container parent; the
        // transparent container leaves only the layout's background drawn.
        val parent = (contentView.parent) as View
        parent.setBackgroundColor(Color.TRANSPARENT)

        val window: Window = dialog.window!!
        // Without FLAG_NOT_FOCUSABLE, this marks the window as not needing to interact with the
        // input method.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
    }

    /**
     * Back presses and taps outside the sheet end here and are reported as a cancel press.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (bottomSheetOnClickListener != null) {
            bottomSheetOnClickListener?.cancelBtnPressed()
        }
    }
}
