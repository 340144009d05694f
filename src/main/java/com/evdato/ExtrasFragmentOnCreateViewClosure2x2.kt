package com.evdato

internal class ExtrasFragmentOnCreateViewClosure2x2(
    private val extrasFragment: ExtrasFragment
) : (Boolean) -> Unit {

    override fun invoke(finishedCancellingUnsubscribe: Boolean) {
        if (finishedCancellingUnsubscribe) {
            extrasFragment.reloadData()
        }
    }
}
