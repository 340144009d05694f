/*
 * A Boolean callback that discards its argument and has no effect.
 */
package com.evdato

// no-op callback
internal object MessagingDetailFragmentBlockAccountCompletion : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
