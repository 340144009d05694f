/*
 * Clears the fragment's set-name alert flag, whatever result it receives.
 */
package com.evdato

class ShowSetNameAlertListener(private val fragment: MessageListFragment) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        fragment.showingSetNameAlertDialog = false
    }
}
