/*
 * Reloads the extras fragment's data only when the name update succeeded; a failed update does
 * nothing.
 */
package com.evdato

internal class ExtrasFragmentUpdateNameCompletion(
    private val extrasFragment: ExtrasFragment
) : (Boolean) -> Unit {

    override fun invoke(didUpdateName: Boolean) {
        if (didUpdateName) {
            extrasFragment.reloadData()
        }
    }
}
