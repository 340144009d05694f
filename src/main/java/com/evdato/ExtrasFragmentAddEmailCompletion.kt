/*
 * Completion callback for adding an email that ignores its result.
 */
package com.evdato

internal object ExtrasFragmentAddEmailCompletion : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        // No op
    }
}
