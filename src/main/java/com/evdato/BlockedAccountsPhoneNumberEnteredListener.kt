/*
 * Handles the result of a phone number prompt used for blocking. The singleton's inputForBlocking
 * flag is reset whether or not the prompt was accepted. An accepted number that equals any of the
 * user's own account_identifiers produces an error message; any other number goes to the
 * activity's confirmation dialog.
 */
package com.evdato

import com.evdato.singletons.LoginSingleton

internal class BlockedAccountsPhoneNumberEnteredListener(val blockedAccountsActivity: BlockedAccountsActivity): (
    Boolean, String
) -> Unit {
    override fun invoke(accepted: Boolean, phoneNumber: String) {
        LoginSingleton.getInstance(blockedAccountsActivity).inputForBlocking = false

        if (accepted) {
            //check if trying to block one of your accounts
            val finalAccountIdentifiers = LoginSingleton.getInstance(blockedAccountsActivity).userDocSnapshot!!.data!!["account_identifiers"] as List<String>

            for (finalAccountIdentifier in finalAccountIdentifiers) {
                // The strings are compared exactly, so a number written with different formatting
                // is treated as a different number.
                if (finalAccountIdentifier == phoneNumber) {
                    blockedAccountsActivity.showErrorMessage("Cannot block one of your accounts!", null, blockedAccountsActivity)
                    return
                }
            }

            blockedAccountsActivity.areYouSureAlertControllerWithAccount(phoneNumber, null)
        }
    }
}
