package com.evdato

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.github.gcacace.signaturepad.views.SignaturePad

class TruthActivitySignatureListener(private val placeholderLabel:AppCompatTextView, private val alertDialog2:AlertDialog):
    SignaturePad.OnSignedListener {
    override fun onStartSigning() {
        placeholderLabel.visibility = View.GONE
        alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(alertDialog2.context, R.color.placeholderColor));
    }

    override fun onClear() {
    }

    override fun onSigned() {

        alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(alertDialog2.context, R.color.tintColor))
    }
}
