/*
 * Completion callback for blocked accounts that ignores its Boolean result.
 */
package com.evdato

internal object BlockedAccountsNoOpBlockCompletion : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {} //do nothing
}
