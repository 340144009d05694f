package com.evdato

internal object ExtrasFragmentOnCreateViewAlertDialogClosure2x1x2x1 : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        // No op
    }
}
