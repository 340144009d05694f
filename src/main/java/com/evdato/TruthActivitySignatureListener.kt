/*
 * Keeps a signature dialog's positive button in step with the pad: the button is disabled and
 * greyed while a stroke is under way, and enabled and tinted once the pad reports a finished
 * signature. The placeholder label is hidden as soon as the first stroke begins.
 */
package com.evdato

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.github.gcacace.signaturepad.views.SignaturePad

class TruthActivitySignatureListener(private val placeholderLabel:AppCompatTextView, private val signatureDialog:AlertDialog):
    SignaturePad.OnSignedListener {
    override fun onStartSigning() {
        placeholderLabel.visibility = View.GONE
        // AlertDialog only returns its buttons after the dialog has been shown, so signing must
        // start after show().
        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(signatureDialog.context, R.color.placeholderColor));
    }

    /**
     * Clearing leaves the label hidden and the button in whatever state it was last set to.
     */
    override fun onClear() {
    }

    override fun onSigned() {

        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(signatureDialog.context, R.color.tintColor))
    }
}
