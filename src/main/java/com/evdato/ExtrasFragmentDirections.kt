/*
 * Navigation directions from the extras fragment, built through the companion because the
 * constructor is private.
 */
package com.evdato

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ExtrasFragmentDirections private constructor() {
    companion object {
        fun actionGlobalMessageListFragment(): NavDirections =
            NavGraphDirections.actionGlobalMessageListFragment()

        /**
         * Carries no arguments, only the fixed action id.
         */
        fun actionExtrasFragmentToUnsubscribeSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_extrasFragment_to_unsubscribeSettingsFragment)
    }
}
