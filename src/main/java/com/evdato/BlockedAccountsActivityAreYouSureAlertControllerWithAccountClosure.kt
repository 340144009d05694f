package com.evdato

internal object BlockedAccountsActivityAreYouSureAlertControllerWithAccountClosure : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {} //do nothing
}
