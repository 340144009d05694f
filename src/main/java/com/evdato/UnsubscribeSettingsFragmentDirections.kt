/*
 * Offers this fragment's one navigation action by delegating to NavGraphDirections; the private
 * constructor leaves only companion calls.
 */
package com.evdato

import androidx.navigation.NavDirections

class UnsubscribeSettingsFragmentDirections private constructor() {
    companion object {
        fun actionGlobalMessageListFragment(): NavDirections = NavGraphDirections.actionGlobalMessageListFragment()
    }
}
