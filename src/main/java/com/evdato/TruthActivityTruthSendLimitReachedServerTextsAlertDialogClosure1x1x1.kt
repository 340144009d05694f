/*
 * Acts as the result callback of a dialog: true sends the truth with the given text and signature
 * through sendTruthWithBuyOneSend, and false makes the window touchable again.
 */
package com.evdato

import android.view.WindowManager

internal class TruthActivityTruthSendLimitReachedServerTextsAlertDialogClosure1x1x1(private val activity: TruthActivity,
                             private val truthSignature: String):
                    ((Boolean, String) -> Unit) {

    override fun invoke(flag: Boolean, text: String) {
        if (flag) {
            activity.sendTruthWithBuyOneSend(true, text, truthSignature)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
}
