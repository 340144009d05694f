/*
 * Shows a modal bottom sheet with a fixed set of action buttons and reports each tap to one
 * listener object. The host assigns bottomSheetOnClickListener and hideSendTruthReplyOption, then
 * shows the fragment. setupDialog inflates the layout, binds one click handler per button,
 * installs the view and adjusts the window. Cancelling the dialog also reaches the listener's
 * cancel method, through onCancel.
 */
package com.evdato

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ModalBottomSheet: BottomSheetDialogFragment() {

    /**
     * Read at tap time, so it can be assigned or replaced after the sheet is shown; while it is
     * null, every tap is ignored.
     */
    var bottomSheetOnClickListener: BottomSheetOnClickListener? = null
    /**
     * Read only once, in setupDialog, so it must be set before the dialog is built; with the
     * default true, the send button stays hidden.
     */
    var hideSendTruthReplyOption = true

    /**
     * cancelBtnPressed is reached from both the cancel button and onCancel.
     */
    interface BottomSheetOnClickListener {
        fun photoLibraryPressed()
        fun cameraPressed()
        fun recordAudioPressed()
        fun shareCurrentLocationPressed()
        fun giphyPressed()
        fun customTruthAskPressed()
        fun sendTruthPressed()
        fun cancelBtnPressed()
    }

    companion object {
        /**
         * Both arguments are ignored; the result is a new instance with default field values.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) = ModalBottomSheet()

        const val TAG = "ModalBottomSheet"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // None of the click handlers below dismiss the sheet; each one only forwards the tap to
        // the listener.
        val contentView = View.inflate(context, R.layout.fragment_modal_bottom_sheet, null)

        // Each lookup uses !!, so if the layout lacks one of these ids, setup throws a
        // NullPointerException.
        val photoBtn = contentView.findViewById<AppCompatButton>(R.id.photoBtn)!!
        photoBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.photoLibraryPressed()
            }
        }

        val cameraBtn = contentView.findViewById<AppCompatButton>(R.id.cameraBtn)!!
        cameraBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.cameraPressed()
            }
        }

        val recordAudioBtn = contentView.findViewById<AppCompatButton>(R.id.audioBtn)!!
        recordAudioBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.recordAudioPressed()
            }
        }

        val shareCurrentLocationBtn = contentView.findViewById<AppCompatButton>(R.id.locationBtn)!!
        shareCurrentLocationBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.shareCurrentLocationPressed()
            }
        }

        val giphyBtn = contentView.findViewById<AppCompatButton>(R.id.giphyBtn)!!
        giphyBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.giphyPressed()
            }
        }

        val customTruthAskBtn = contentView.findViewById<AppCompatButton>(R.id.customTruthAskBtn)!!
        customTruthAskBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.customTruthAskPressed()
            }
        }

        val sendTruthBtn = contentView.findViewById<AppCompatButton>(R.id.sendTruthBtn)!!
        sendTruthBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.sendTruthPressed()
            }
        }
        // GONE also removes the button's space, so the remaining buttons close up.
        if (hideSendTruthReplyOption) {
            sendTruthBtn.visibility = View.GONE
        } else {
            sendTruthBtn.visibility = View.VISIBLE
        }

        val cancelBtn = contentView.findViewById<AppCompatButton>(R.id.cancelBtn)!!
        cancelBtn.setOnClickListener {
            if (bottomSheetOnClickListener != null) {
                bottomSheetOnClickListener?.cancelBtnPressed()
            }
        }

        dialog.setContentView(contentView)

        // This cast works only after setContentView, which gives contentView its container parent;
        // making that container transparent leaves only the layout's own background drawn.
        val parent = (contentView.parent) as View
        parent.setBackgroundColor(Color.TRANSPARENT);

        val window = dialog.window
        // Because FLAG_NOT_FOCUSABLE is not set, this flag marks the window as not needing to
        // interact with the input method.
        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
    }

    /**
     * Runs when the dialog is cancelled, for example by a back press or a tap outside, so those
     * paths reach the same callback as the cancel button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (bottomSheetOnClickListener != null) {
            bottomSheetOnClickListener?.cancelBtnPressed()
        }
    }
}
