package com.evdato

internal object ExtrasFragmentOnCreateViewAlertDialogClosure2x1x2x2 : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        // No op
    }
}
