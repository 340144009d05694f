/*
 * Handles the result of a billing connection attempt for a one-time in-app purchase. On success it
 * marks the shared flag, asks the owner to query in-app product details, and launches the billing
 * flow for each entry whose sku equals the owner's current sku. If the query fails, or the
 * connection fails before any success, it shows an error, passes false to the owner's pending
 * purchase callback and then clears that callback.
 */
package com.evdato.singletons

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingFlowParams

import java.util.concurrent.atomic.AtomicReference

internal class InAppPurchaseObjectPurchaseInAppClosure(private val connectedOnce: AtomicReference<Boolean?>,private val owner: InAppPurchaseObject,private val activity: AppCompatActivity) : (Boolean) -> Unit {
    override fun invoke(didConnectCorrectly: Boolean) {
        if (didConnectCorrectly == true) {
            // The flag is set before querying, so later connection failures are no longer treated
            // as a failed purchase.
            connectedOnce.set(true)
            // The BillingClient is ready. You can query purchases and details here.
            owner.querySkuDetailsForInApp { didQuerySkuCorrectly ->
                if (didQuerySkuCorrectly == true) {
                    for (skuDetail in owner.listOfInAppSkuDetails!!) {
                        if (skuDetail.sku == owner.currentSku)
                        {
                            val flowParams: BillingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetail)
                                .build()
                            val responseCode: Int = owner.billingClient.launchBillingFlow(
                                activity,
                                flowParams
                            ).responseCode
                        }
                    }
                }
                else
                {
                    owner.displayErrorMessage("Error", "Could not fetch In-App Purchase items.")
                    owner.purchaseCompletion!!.invoke(false, null)
                    owner.purchaseCompletion = null
                }
            }
        }
        else
        {
            // A failure after an earlier successful connection is ignored, so the callback only
            // hears of connections that never came up.
            if (connectedOnce.get() != true)
            {
                owner.displayErrorMessage("Error", "Could not connect to Google Play Store.")
                owner.purchaseCompletion!!.invoke(false, null)
                owner.purchaseCompletion = null
            }
        }
    }
}
