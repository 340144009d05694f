package com.evdato.singletons

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult

/**
 * Acknowledgement listener that changes no state and calls nothing back.
 */
class InAppPurchaseObjectFinishedPurchasingEverythingSuccessfullyClosure internal constructor(): AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // The response code is read but not acted upon.
        billingResult.responseCode
    }
}
