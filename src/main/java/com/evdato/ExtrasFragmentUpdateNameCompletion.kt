package com.evdato

internal class ExtrasFragmentUpdateNameCompletion(
    private val extrasFragment: ExtrasFragment
) : (Boolean) -> Unit {

    override fun invoke(finishedCancellingUnsubscribe: Boolean) {
        if (finishedCancellingUnsubscribe) {
            extrasFragment.reloadData()
        }
    }
}
