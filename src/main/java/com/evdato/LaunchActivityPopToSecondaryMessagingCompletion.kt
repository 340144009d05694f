package com.evdato

object LaunchActivityPopToSecondaryMessagingCompletion : (Boolean) -> Unit {
    /**
     * The pop result triggers nothing.
     */
    override fun invoke(value: Boolean) {
        // Nothing to do with the result
    }
}
