/*
 * Once the phone-number lookup finishes, sends a truth request for that number through the
 * "requestTruth" callable function while a loading dialog is shown. The payload combines the
 * number, the sender's name and identifier from the signed-in user document, the device's UTC
 * offset in seconds and the monthly subscription flag. When the call completes, the continuation
 * either closes the dialog and shows the exception text, or turns the dialog into a "Success"
 * check mark that closes after two seconds. If the lookup did not finish, nothing happens.
 */
package com.evdato

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.Continuation
import com.google.firebase.functions.HttpsCallableResult
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton

import java.util.Date
import java.util.TimeZone

internal class ExtrasFragmentRequestTruthPhoneNumberListener(
    private val extrasFragment: ExtrasFragment
) : (Boolean, String) -> Unit {

    override fun invoke(didFinishLookingUpUserToRequestTruthFrom: Boolean, phoneNumber: String) {
        if (didFinishLookingUpUserToRequestTruthFrom) {
            val loadingSpannableString = SpannableString("Loading. . .")
            loadingSpannableString.setSpan(
                AbsoluteSizeSpan(17, true), 0, 12,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            loadingSpannableString.setSpan(
                StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            loadingSpannableString.setSpan(
                ForegroundColorSpan(android.graphics.Color.BLACK), 0, 12,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val progressDialog = ProgressDialog.show(extrasFragment.activity, "", loadingSpannableString, true)
            // Both sender fields force-unwrap the user document and its data and cast the value to
            // String, so a missing document or a non-string value throws before the call is made.
            // getOffset is in milliseconds and includes daylight saving at the current instant;
            // dividing by 1000 gives, for example, 7200 for UTC+2 or -12600 for UTC-3:30.
            val requestTruthData = hashMapOf(
                "receipient_account_identifier" to phoneNumber,
                "sender_name" to LoginSingleton.getInstance(extrasFragment.activity as Activity)
                    .userDocSnapshot!!.data!!["name"] as String,
                "sender_account_identifier" to LoginSingleton.getInstance(extrasFragment.activity as Activity)
                    .userDocSnapshot!!.data!!["favorite_account_identifier"] as String,
                "seconds_from_utc" to TimeZone.getDefault().getOffset(Date().time) / 1000,
                "haveMonthlySubscription" to
                        InAppPurchaseObject.getInstance(extrasFragment.activity as Activity)
                            .hasMonthlySubscription
            )

            // This is built before the call but runs only once the callable task completes.
            // continueWith without an executor runs it on the main thread, so the dialog is
            // changed on the UI thread.
            val continueWith = Continuation<HttpsCallableResult, Any> { task ->

                if (!task.isSuccessful) {
                    progressDialog.dismiss()
                    // The message is the exception's toString, including its class name, or "null"
                    // if the task carries no exception.
                    val e = task.exception.toString()
                    extrasFragment.showErrorMessage(e, null, extrasFragment.activity as Activity)
                }
                else {
                    val spannableString = SpannableString("Success")
                    spannableString.setSpan(
                        AbsoluteSizeSpan(17, true), 0, 7,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    spannableString.setSpan(
                        StyleSpan(Typeface.BOLD), 0, 7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.setSpan(
                        ForegroundColorSpan(android.graphics.Color.BLACK), 0, 7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    progressDialog.setMessage(spannableString)

                    val checkDrawable = ContextCompat.getDrawable(
                        extrasFragment.activity as Activity,
                        R.drawable.ic_checkpx
                    )!!
                    checkDrawable.setBounds(Rect(0, 0, 140, 140))
                    progressDialog.setIndeterminateDrawable(checkDrawable)

                    // Handler() binds to the current thread's looper, which is the main one inside
                    // this continuation.
                    val handler = Handler()
                    handler.postDelayed(
                        { progressDialog.dismiss() },
                        2000L
                    )
                }
            }

            SendMessageSingleton.getInstance(extrasFragment.activity as Activity).functions
                .getHttpsCallable("requestTruth")
                .call(requestTruthData)
                .continueWith(continueWith)
        }
    }

}
