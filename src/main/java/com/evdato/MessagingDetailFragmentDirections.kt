/*
 * Builds navigation directions away from the messaging detail screen. The private constructor
 * means callers use only the companion functions: one gives an argument-free local action to the
 * message list, the other delegates to the global message-list action.
 */
package com.evdato

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class MessagingDetailFragmentDirections private constructor() {
    companion object {
        fun actionMessagingDetailFragmentToMessageListFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_messagingDetailFragment_to_messageListFragment)
        }
        fun actionGlobalMessageListFragment() : NavDirections {
            return NavGraphDirections.actionGlobalMessageListFragment()
        }
    }
}
