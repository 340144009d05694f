package com.evdato

object LaunchActivityNotificationPressedClosure3 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Nothing to do with the result
    }
}
