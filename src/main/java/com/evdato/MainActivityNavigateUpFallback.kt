package com.evdato

object MainActivityOnCreateInlinedAppBarConfigurationDefaultClosure : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
