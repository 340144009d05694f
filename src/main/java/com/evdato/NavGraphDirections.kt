/*
 * Provides the global navigation action to the message list, which carries no arguments.
 */
package com.evdato

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * Private constructor: only the companion factory is used.
 */
class NavGraphDirections private constructor() {
    companion object {
        fun actionGlobalMessageListFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_messageListFragment)
    }
}
