package com.evdato

object LaunchActivityNotificationPressedClosure : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Nothing to do with the result
    }
}
