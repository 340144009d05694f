// Stand-in for billing-ktx 4's queryPurchasesAsync extension (only 7.1.1+ served): suspends over billing 4.0.0's callback form.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.queryPurchasesAsync(skuType: String): PurchasesResult = suspendCoroutine { continuation ->
    queryPurchasesAsync(skuType) { billingResult, purchases -> continuation.resume(PurchasesResult(billingResult, purchases)) }
}
