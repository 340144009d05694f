/*
 * Once the phone-number lookup reports finished, opens TruthActivity in sending mode with the
 * number as receiver_identifier; an unfinished lookup does nothing.
 */
package com.evdato

import android.content.Intent

internal class ExtrasFragmentSendTruthPhoneNumberListener(
    private val extrasFragment: ExtrasFragment
) : (Boolean, String) -> Unit {

    override fun invoke(finished: Boolean, phoneNumber: String) {
        if (finished) {
            val intent = Intent(extrasFragment.activity, TruthActivity::class.java)
            intent.putExtra("receiver_identifier", phoneNumber)
            intent.putExtra("isSending", true)
            extrasFragment.startActivity(intent)
        }
    }
}
