/*
 * Runs in-app billing for three single-use items and one monthly "everything" subscription,
 * keeping one purchase in flight at a time. initializeBillingClient stores the activity, builds
 * the billing client with purchaseUpdateListener, connects, and loads product details for both
 * item kinds. Each get method either hands back a paid-but-unused purchase found earlier by
 * handlePreviousPurchases, or records currentSku and purchaseCompletion and launches the store
 * flow. The store's answer comes back through purchaseUpdateListener, which calls
 * purchaseCompletion with the purchase token; single-use items are then consumed, while the
 * subscription waits for finishedPurchasingEverythingSuccessfully to acknowledge it.
 * initializeBillingClient must run first, because billingClient is lateinit and mainActivity is
 * dereferenced with !! throughout.
 */
package com.evdato.singletons

import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import java.lang.ref.WeakReference

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchasesAsync
import com.evdato.R

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Only one purchase can be pending at once: starting another before the store answers overwrites
 * currentSku and purchaseCompletion, so the first caller's completion is never invoked.
 */
class InAppPurchaseObject internal constructor(context: Context) {

    companion object : SingletonHolder<InAppPurchaseObject, Context>(::InAppPurchaseObject)

    /**
     * Assigned only in initializeBillingClient; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    /**
     * Held weakly so this long-lived object does not keep the activity alive; each use here
     * unwraps it with !!, so a missing or collected activity throws NullPointerException.
     */
    var mainActivity: WeakReference<AppCompatActivity>? = null

    var currentlyConnectedToBillingClient = false
    var currentlyFetchingInAppSkuDetails = false
    var currentlyFetchingSubsSkuDetails = false
    /**
     * True while a connection attempt is pending, so startConnection refuses to start a second one
     * at the same time.
     */
    var tryingToConnectToBillingClient = false
    /**
     * Makes queryPurchaseHistory run only after the first successful connection of this instance.
     */
    var queriedPurchaseHistory = false

    /**
     * Single-use purchase waiting for finishedPurchasingSuccessfully to consume it; cleared there.
     */
    var currentlyPurchasedItem: Purchase? = null
    /**
     * Subscription purchase waiting for finishedPurchasingEverythingSuccessfully to acknowledge
     * it.
     */
    var currentlyPurchasedEverythingItem: Purchase? = null
    /**
     * These four hold purchases that handlePreviousPurchases found still in the PURCHASED state;
     * the matching get method redeems one instead of charging again.
     */
    var unusedSuccessfulTransactionForOneTruthReadReceipt: Purchase? = null
    var unusedSuccessfulTransactionForOneAdditionalTruthSend: Purchase? = null
    var unusedSuccessfulTransactionForUnlockUnlimitedAttachments: Purchase? = null
    var unusedSuccessfulTransactionForEverything: Purchase? = null

    /**
     * Matched with contains, not equality, against both product ids and a purchase's skus list.
     */
    var currentSku: String = ""
    /**
     * Receives (success, purchaseToken); set to null once it fires so one purchase reports only
     * once.
     */
    var purchaseCompletion: ((Boolean, String?) -> Unit)? = null

    /**
     * querySkuDetailsForInApp treats a cached list of exactly three entries as complete and skips
     * the store.
     */
    var listOfInAppSkuDetails: List<SkuDetails>? = null
    var listOfSubsSkuDetails: List<SkuDetails>? = null

    // The stored value is ignored; the answer always comes from the user document
    var hasMonthlySubscription: Boolean = false
        get() {
            // Any stored expiration value above 1 counts as subscribed: 0 gives false and an
            // absent field gives false; a null snapshot or null data throws.
            return if (LoginSingleton.getInstance(mainActivity!!.get()!!).userDocSnapshot!!.data!!["monthlySubscriptionsExpirationDate"] != null) {
                val expirationDate =
                    (LoginSingleton.getInstance(mainActivity!!.get()!!).userDocSnapshot!!.data!!["monthlySubscriptionsExpirationDate"] as Number).toDouble()
                (expirationDate > 1)
            } else {
                false
            }
        }

    /**
     * With a purchase pending and an OK result, the first purchase that contains currentSku and is
     * PURCHASED settles purchaseCompletion. Unmatched lists go to handlePreviousPurchases. Cancel
     * and already-owned results fail quietly, and any other failure shows the store's debug
     * message first.
     */
    private val purchaseUpdateListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (purchaseCompletion != null) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size > 0) {
                    for (purchase in purchases) {
                        // Returning here leaves the whole listener, so other purchases in the same
                        // batch are not passed to handlePreviousPurchases.
                        if (purchase.skus.contains(currentSku) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (purchaseCompletion != null) {
                                // The token reaches the caller before consumeAsync starts, so the
                                // caller receives it while the purchase still exists.
                                if (!purchase.skus.contains("everything")) {
                                    currentlyPurchasedItem = purchase
                                    purchaseCompletion?.invoke(true, purchase.purchaseToken)
                                    finishedPurchasingSuccessfully()
                                } else { // This is the "everything" in app subscription
                                    // An already acknowledged subscription reports false. An
                                    // unacknowledged one is kept in
                                    // currentlyPurchasedEverythingItem until the caller calls
                                    // finishedPurchasingEverythingSuccessfully.
                                    val everythingSubAlreadyPurchasedAndAcknowledged: Boolean =
                                        purchase.isAcknowledged
                                    if (!everythingSubAlreadyPurchasedAndAcknowledged) {
                                        currentlyPurchasedEverythingItem = purchase
                                        purchaseCompletion?.invoke(true, purchase.purchaseToken)
                                    } else {
                                        purchaseCompletion?.invoke(false, null)
                                    }
                                }
                                purchaseCompletion = null
                            }
                            return@PurchasesUpdatedListener
                        }
                    }
                    // Else, we want to handle the previous purchases
                    handlePreviousPurchases(billingResult, purchases)
                } else {
                    // purchaseCompletion may already be null here, and the ?. calls then do
                    // nothing; only the final branch also shows a dialog.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED && purchaseCompletion != null) {
                        purchaseCompletion?.invoke(false, null)
                    } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        purchaseCompletion?.invoke(false, null)
                    } else {
                        displayErrorMessage("Error", billingResult.debugMessage)
                        purchaseCompletion?.invoke(false, null)
                    }
                    purchaseCompletion = null
                }
            } else {
                // No purchase in progress, so treat these as previous purchases
                handlePreviousPurchases(billingResult, purchases)
            }
        }

    /**
     * An unused paid receipt is redeemed at once: the completion fires synchronously with its
     * token, and the purchase is consumed and forgotten. Otherwise the completion fires later from
     * purchaseUpdateListener or from the failure paths of purchaseInApp.
     */
    fun getOneTruthReadReceipt(activity: AppCompatActivity, completion: (Boolean, String?) -> Unit) {
        if (unusedSuccessfulTransactionForOneTruthReadReceipt != null) {
            currentlyPurchasedItem = unusedSuccessfulTransactionForOneTruthReadReceipt
            completion.invoke(true, unusedSuccessfulTransactionForOneTruthReadReceipt!!.purchaseToken)
            finishedPurchasingSuccessfully()
            unusedSuccessfulTransactionForOneTruthReadReceipt = null
        } else {
            currentSku = "one.truth.read.receipt"
            purchaseCompletion = completion
            purchaseInApp(activity)
        }
    }

    /**
     * Same redeem-or-buy pattern as getOneTruthReadReceipt, for the additional send item.
     */
    fun getOneAdditionalTruthSend(activity: AppCompatActivity, completion: (Boolean, String?) -> Unit) {
        if (unusedSuccessfulTransactionForOneAdditionalTruthSend != null) {
            currentlyPurchasedItem = unusedSuccessfulTransactionForOneAdditionalTruthSend
            completion.invoke(true, unusedSuccessfulTransactionForOneAdditionalTruthSend!!.purchaseToken)
            finishedPurchasingSuccessfully()
            unusedSuccessfulTransactionForOneAdditionalTruthSend = null
        } else {
            currentSku = "one.additional.truth.send"
            purchaseCompletion = completion
            purchaseInApp(activity)
        }
    }

    /**
     * Same redeem-or-buy pattern as getOneTruthReadReceipt, for the attachments item.
     */
    fun getUnlockUnlimitedAttachments(activity: AppCompatActivity, completion: (Boolean, String?) -> Unit) {
        if (unusedSuccessfulTransactionForUnlockUnlimitedAttachments != null) {
            currentlyPurchasedItem = unusedSuccessfulTransactionForUnlockUnlimitedAttachments
            completion.invoke(true, unusedSuccessfulTransactionForUnlockUnlimitedAttachments!!.purchaseToken)
            finishedPurchasingSuccessfully()
            unusedSuccessfulTransactionForUnlockUnlimitedAttachments = null
        } else {
            currentSku = "unlock.unlimited.attachments"
            purchaseCompletion = completion
            purchaseInApp(activity)
        }
    }

    /**
     * Unlike the single-use items, a stored subscription purchase is neither consumed nor cleared
     * here; it stays in both fields until finishedPurchasingEverythingSuccessfully acknowledges
     * it.
     */
    fun getEverything(activity: AppCompatActivity, completion: (Boolean, String?) -> Unit) {
        if (unusedSuccessfulTransactionForEverything != null) {
            currentlyPurchasedEverythingItem = unusedSuccessfulTransactionForEverything
            completion.invoke(true, unusedSuccessfulTransactionForEverything!!.purchaseToken)
        } else {
            currentSku = "everything"
            purchaseCompletion = completion
            purchaseSubs(activity)
        }
    }

    /**
     * Does nothing when no subscription purchase is pending. The acknowledge callback ignores its
     * result, and both fields are cleared at once without waiting for the store's answer.
     */
    fun finishedPurchasingEverythingSuccessfully() {
        if (currentlyPurchasedEverythingItem != null) {
            // Purchase acknowledge
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken((currentlyPurchasedEverythingItem!!.purchaseToken)).build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgePurchaseResponseListener { })
            unusedSuccessfulTransactionForEverything = null
            currentlyPurchasedEverythingItem = null
        }
    }

    /**
     * Consuming lets the same single-use item be bought again. The response code is read but not
     * acted on, and the field is cleared before the store answers.
     */
    private fun finishedPurchasingSuccessfully() {
        // For in app purchases (not subscriptions)
        if (currentlyPurchasedItem != null) {
            val consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(currentlyPurchasedItem!!.purchaseToken).build()
            val listener = ConsumeResponseListener { billingResult, outToken ->
                val responseCode = billingResult.responseCode
            }
            billingClient.consumeAsync(consumeParams, listener)
            currentlyPurchasedItem = null
        }
    }

    /**
     * Runs in GlobalScope on the IO dispatcher, so it is tied to no lifecycle. It uses the
     * suspending queryPurchasesAsync extension and checks owned in-app items before subscriptions.
     */
    fun queryPurchaseHistory() {
        GlobalScope.launch(Dispatchers.IO) {
            val purchasesResultInApp = billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP)
            handlePreviousPurchases(purchasesResultInApp.billingResult, purchasesResultInApp.purchasesList)
            val purchasesResultSubs = billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
            handlePreviousPurchases(purchasesResultSubs.billingResult, purchasesResultSubs.purchasesList)
        }
    }

    /**
     * Does nothing unless the result is OK and the list is non-null. Each matching purchase fills
     * its slot, and a later purchase of the same kind overwrites an earlier one. Single-use items
     * also show a dialog saying the next buy is free.
     */
    fun handlePreviousPurchases(billingResult: BillingResult, listOfPurchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && listOfPurchases != null) {
            // Look for purchases in PurchaseState.PURCHASED that have not been used yet
            for (purchase in listOfPurchases) {
                // The checks run in this order, and the first match wins for a purchase whose skus
                // list holds several ids.
                if (purchase.skus.contains("one.truth.read.receipt") && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    unusedSuccessfulTransactionForOneTruthReadReceipt = purchase
                    displayErrorMessage("One Truth read receipt was purchased but not yet used", "Next time you buy one Truth read receipt, it will be redeemed for FREE.")
                } else if (purchase.skus.contains("one.additional.truth.send") && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    unusedSuccessfulTransactionForOneAdditionalTruthSend = purchase
                    displayErrorMessage("One Truth send was purchased but not yet used", "Next time you buy one additional Truth send, it will be redeemed for FREE.")
                } else if (purchase.skus.contains("unlock.unlimited.attachments") && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    unusedSuccessfulTransactionForUnlockUnlimitedAttachments = purchase
                    displayErrorMessage("Unlimited attachments for one Truth was purchased but not yet used", "Next time you unlock unlimited attachments for one Truth, it will be redeemed for FREE.")
                } else if (purchase.skus.contains("everything") && purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    unusedSuccessfulTransactionForEverything = purchase
                    currentlyPurchasedEverythingItem = purchase
                    // On success the purchase is acknowledged and an open extras page reloads. On
                    // failure both fields stay set, so a later getEverything returns the same
                    // token without charging.
                    LoginSingleton.getInstance(mainActivity!!.get()!!)
                        .grantUserEverythingMonthlySubscription(mainActivity!!.get()!!, purchase.purchaseToken) { success: Boolean ->
                            if (success) {
                                finishedPurchasingEverythingSuccessfully()
                                // Refresh the extras page in case it is currently open.
                                if (LoginSingleton.getInstance(mainActivity!!.get()!!).extrasFragment != null) {
                                    LoginSingleton.getInstance(mainActivity!!.get()!!).extrasFragment!!.reloadData()
                                }
                            }
                        }
                }
            }
        }
    }

    /**
     * Calling it again replaces the stored activity and client. Once connected, both product lists
     * load with no callback, so early purchases depend on that fetch having finished.
     */
    fun initializeBillingClient(activity: AppCompatActivity) {
        mainActivity = WeakReference<AppCompatActivity>(activity)
        billingClient =
            BillingClient.newBuilder(activity).setListener(purchaseUpdateListener)
                .enablePendingPurchases().build()
        startConnection { success: Boolean ->
            if (success) {
                querySkuDetailsForInApp(null)
                querySkuDetailsForSubs(null)
            }
        }
    }

    /**
     * Answers false at once while an attempt is pending, and true when already connected with a
     * ready client; otherwise it connects. completionCalledOnce stops a disconnect after setup
     * from reporting a second time: for example, setup OK then disconnect gives only one true.
     */
    fun startConnection(completion: ((Boolean) -> Unit)?) {
        if (tryingToConnectToBillingClient) {
            completion?.invoke(false)
            return
        } else if (currentlyConnectedToBillingClient && billingClient.isReady) {
            completion?.invoke(true)
            return
        }
        currentlyConnectedToBillingClient = false
        tryingToConnectToBillingClient = true
        var completionCalledOnce = false
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                tryingToConnectToBillingClient = false
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    currentlyConnectedToBillingClient = true
                    // Finds paid-but-unused purchases on the first connection, before the user
                    // buys anything.
                    if (!queriedPurchaseHistory) {
                        queriedPurchaseHistory = true
                        queryPurchaseHistory()
                    }
                    completion?.invoke(true)
                } else {
                    currentlyConnectedToBillingClient = false
                    completion?.invoke(false)
                }
                completionCalledOnce = true
            }

            override fun onBillingServiceDisconnected() {
                currentlyConnectedToBillingClient = false
                tryingToConnectToBillingClient = false
                if (completion != null) {
                    if (!completionCalledOnce) {
                        completion.invoke(false)
                    }
                }
            }
        })
    }

    /**
     * Returns false without fetching while another fetch runs, and true when three details are
     * cached; a shorter cached list is fetched again. Only an OK, non-empty answer replaces the
     * cache.
     */
    fun querySkuDetailsForInApp(function: ((Boolean) -> Unit)?) {
        if (currentlyFetchingInAppSkuDetails) {
            function?.invoke(false)
            return
        } else if (listOfInAppSkuDetails != null) {
            if (listOfInAppSkuDetails!!.size == 3) {
                function?.invoke(true)
                return
            }
        }
        currentlyFetchingInAppSkuDetails = true
        val skuList = ArrayList<String>()
        skuList.add("one.truth.read.receipt")
        skuList.add("one.additional.truth.send")
        skuList.add("unlock.unlimited.attachments")

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build())
        { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size > 0) {
                listOfInAppSkuDetails = skuDetailsList.toList()
                function?.invoke(true)
            } else {
                function?.invoke(false)
            }
            currentlyFetchingInAppSkuDetails = false
        }
    }

    fun querySkuDetailsForSubs(function: ((Boolean) -> Unit)?) {
        if (currentlyFetchingSubsSkuDetails) {
            function?.invoke(false)
            return
        } else if (listOfInAppSkuDetails != null) {
            if (listOfInAppSkuDetails!!.size == 1) {
                function?.invoke(true)
                return
            }
        }
        // The subscription list holds the single "everything" product.
        val skuList = ArrayList<String>()
        skuList.add("everything")

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build())
        { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size > 0) {
                // An OK, non-empty answer replaces the cached subscription details.
                listOfSubsSkuDetails = skuDetailsList.toList()
                function?.invoke(true)
            } else {
                function?.invoke(true)
            }
            currentlyFetchingSubsSkuDetails = false
        }
    }

    /**
     * Connects first, then looks up cached details for currentSku; with no match it fails through
     * billingUnavailable whether or not the connection worked. Each matching detail launches the
     * store flow, and the result arrives later in purchaseUpdateListener.
     */
    fun purchaseInApp(activity: AppCompatActivity) {
        // A mutable box the lambda can write to; it is set for the ISO 8601 periods P1M, P3M and
        // P1Y, meaning one month, three months and one year.
        val isSubscription = Ref.BooleanRef()
        startConnection { success: Boolean ->
            if (listOfInAppSkuDetails?.any { it.sku.contains(currentSku) } != true) return@startConnection billingUnavailable()
            for (skuDetails in listOfInAppSkuDetails!!) {
                if (skuDetails.sku.contains(currentSku)) {
                    when {
                        skuDetails.subscriptionPeriod == "P1M" -> {
                            isSubscription.element = true
                        }
                        skuDetails.subscriptionPeriod == "P3M" -> {
                            isSubscription.element = true
                        }
                        skuDetails.subscriptionPeriod == "P1Y" -> {
                            isSubscription.element = true
                        }
                    }
                    if (success) {
                        val billingFlowParams =
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                        billingClient.launchBillingFlow(
                            activity,
                            billingFlowParams
                        )
                    } else {
                        // A subscription item only shows a dialog here and leaves
                        // purchaseCompletion pending; any other item fails the completion, clears
                        // it and shows a dialog.
                        if (isSubscription.element) {
                            displayErrorMessage("Subscriptions not yet supported", "Unfortunately, subscriptions are still in the process of approval, so currently one.truth purchasing subscription is not supported")
                        } else {
                            purchaseCompletion?.invoke(false, null)
                            purchaseCompletion = null
                            displayErrorMessage("Billing is currently unavailable", "Unfortunately, your device does not currently support in-app purchases. Please try again in a bit.")
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as purchaseInApp, but over the cached subscription details.
     */
    fun purchaseSubs(activity: AppCompatActivity) {
        val isSubscription = Ref.BooleanRef()
        startConnection { success: Boolean ->
            if (listOfSubsSkuDetails?.any { it.sku.contains(currentSku) } != true) return@startConnection billingUnavailable()
            for (skuDetails in listOfSubsSkuDetails!!) {
                if (skuDetails.sku.contains(currentSku)) {
                    if (skuDetails.subscriptionPeriod == "P1M") {
                        isSubscription.element = true
                    } else if (skuDetails.subscriptionPeriod == "P3M") {
                        isSubscription.element = true
                    } else if (skuDetails.subscriptionPeriod == "P1Y") {
                        isSubscription.element = true
                    }

                    if (success) {
                        val billingFlowParams =
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                        billingClient.launchBillingFlow(
                            activity,
                            billingFlowParams
                        )
                    } else {
                        if (isSubscription.element) {
                            displayErrorMessage("Subscriptions not yet supported", "Unfortunately, subscriptions are still in the process of approval, so currently one.truth purchasing subscription is not supported")
                        } else {
                            purchaseCompletion?.invoke(false, null)
                            purchaseCompletion = null
                            displayErrorMessage("Billing is currently unavailable", "Unfortunately, your device does not currently support in-app purchases. Please try again in a bit.")
                        }
                    }
                }
            }
        }
    }

    // Without the item's details (no store reached) the purchase answers unpaid
    private fun billingUnavailable() {
        // Clearing after invoking lets the next purchase set its own completion.
        purchaseCompletion?.invoke(false, null)
        purchaseCompletion = null
        displayErrorMessage("Billing is currently unavailable", "Unfortunately, your device does not currently support in-app purchases. Please try again in a bit.")
    }

    /**
     * Shows a modal dialog that closes only through its OK button, styled with the app's tint
     * color.
     */
    fun displayErrorMessage(title: String?, message: String) {

        val context = mainActivity!!.get()!! // activity
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(message)

        val negativeNoAction =
            DialogInterface.OnClickListener { dialog, which ->
                // Do nothing.
            }

        dialogBuilder.setNegativeButton("OK", negativeNoAction)

        val alertDialog = dialogBuilder.create()
        // Back presses and touches outside the dialog do not close it.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()

        // Read after show(), since AlertDialog only creates its buttons once the dialog is built
        // and shown.
        val cancelButton: Button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        cancelButton.setTextColor(
            ContextCompat.getColor(
                mainActivity!!.get()!!,
                R.color.tintColor
            )
        )
    }
}
