/*
 * Completion callback for account deletion: when deletion is under way it turns table editing off
 * on the fragment, and in every case it makes the window accept touches again.
 */
package com.evdato

import android.app.Activity
import android.view.WindowManager

internal class ExtrasFragmentDeleteAccountCompletion(
    private val extrasFragment: ExtrasFragment,
    private val activity: Activity
) : (Boolean) -> Unit {

    override fun invoke(isAccountBeingDeleted: Boolean) {
        if (isAccountBeingDeleted) {
            extrasFragment.updateEditingTableView(false)
        }
        // Let the window receive touches again
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
