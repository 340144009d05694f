/*
 * This permission completion handler sends the current message input text through the fragment's
 * normal send path when the permission is granted; when it is denied, nothing happens.
 */
package com.evdato

import kotlin.jvm.internal.Lambda

internal class MessagingFragmentSendAfterDownloadsPermissionCompletion(
    private val fragment: MessagingFragment
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            fragment.afterPressingSendButtonWithMessageText(fragment.messageInput.messageInput.text.toString())
        }
    }
}
