/*
 * Completion callback for adding a phone number that ignores its result.
 */
package com.evdato

internal object ExtrasFragmentAddPhoneNumberCompletion : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        // No op
    }
}
