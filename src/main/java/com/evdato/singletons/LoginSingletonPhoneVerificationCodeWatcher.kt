/*
 * TextWatcher that forwards the phone code field's full text to
 * updatePhoneVerificationCodeDoneActionEnabledState after each change.
 */
package com.evdato.singletons

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog

class LoginSingletonPhoneVerificationCodeWatcher(
    private val alertDialog: AlertDialog,
    private val activity: Activity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Because toString on a null Editable yields "null", the helper always receives a non-null
        // string.
        updatePhoneVerificationCodeDoneActionEnabledState(this.alertDialog,
            this.activity,
            s.toString())
    }
}
