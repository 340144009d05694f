/*
 * This is the callback for a message alert dialog: when the additional option was tapped, it
 * grants one truth read receipt for the given message id.
 */
package com.evdato

import kotlin.jvm.internal.Lambda

internal class MessagingFragmentMessageClickedWithMessageAlertDialogClosure1x1x1(
    private val fragment: MessagingFragment
) : Lambda<Unit>(2), Function2<Boolean, String?, Unit> {
    override fun invoke(didTapAdditionalOption: Boolean, messageId: String?) {
        if (didTapAdditionalOption) {
            fragment.grantOneTruthReadReceipt(messageId)
        }
    }
}
