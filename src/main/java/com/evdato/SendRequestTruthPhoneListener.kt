/*
 * Sends a request through the Firebase callable function "requestTruth" from the signed-in user to
 * a phone number returned by a prompt. A successful prompt opens a loading dialog and collects the
 * sender's name and identifier from the login profile, along with the subscription state and the
 * current UTC offset, then calls the function. If the call fails, the dialog closes and the
 * fragment reports the exception. If it succeeds, the dialog shows "Success" with a check icon, an
 * analytics event records whether the user sent the request to themselves, and the dialog closes
 * after two seconds.
 */
package com.evdato

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Callback that receives the prompt's success flag and the entered phone number as its String
 * argument.
 */
class SendRequestTruthPhoneListener(private val fragment: MessageListFragment, private val activity: Activity) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, phoneNumber: String) {

        // Reset before anything else, so the flag is false whether or not the prompt succeeded.
        fragment.showingNewPage = false

        // With a false result, the listener does nothing more.
        if (success == true) {

            val loadingText = "Loading. . ."
            val loadingSpannable = SpannableString(loadingText)
            loadingSpannable.setSpan(AbsoluteSizeSpan(17, true), 0, loadingText.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            loadingSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, loadingText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            loadingSpannable.setSpan(ForegroundColorSpan(Color.BLACK), 0, loadingText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The last argument, true, makes the dialog indeterminate, so it shows a spinner until
            // the check drawable replaces it.
            val progress = ProgressDialog.show(activity, "", loadingSpannable, true)

            activity.let {

                val senderName = LoginSingleton.getInstance(it).userDocSnapshot!!.data!!["name"] as String
                // The sender's favorite_account_identifier goes out as sender_account_identifier;
                // a null snapshot or data, or a non-string value, throws here.
                val senderPhone = LoginSingleton.getInstance(it).userDocSnapshot!!.data!!["favorite_account_identifier"] as String

                // seconds_from_utc is the offset in milliseconds divided by 1000, so UTC-5 gives
                // -18,000,000 ms and -18000 seconds.
                val data = hashMapOf(
                    "receipient_account_identifier" to phoneNumber,
                    "sender_name" to senderName,
                    "sender_account_identifier" to senderPhone,
                    "seconds_from_utc" to (TimeZone.getDefault().getOffset(Date().time)/1000),
                    "haveMonthlySubscription" to InAppPurchaseObject.getInstance(activity).hasMonthlySubscription
                )

                // The continuation runs once the call settles, on the main thread, since no
                // executor is given.
                SendMessageSingleton.getInstance(activity).functions
                    .getHttpsCallable("requestTruth")
                    .call(data)
                    .continueWith { task ->
                        if (!task.isSuccessful) {
                            progress.dismiss()
                            // Dismissing first keeps the spinner from staying up behind the error.
                            fragment.showErrorMessage(task.exception.toString(), null, activity)
                        } else {
                            val successText = "Success"
                            val successSpannable = SpannableString(successText)
                            successSpannable.setSpan(
                                AbsoluteSizeSpan(17, true),
                                0,
                                successText.length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            successSpannable.setSpan(
                                StyleSpan(Typeface.BOLD),
                                0,
                                successText.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            successSpannable.setSpan(
                                ForegroundColorSpan(Color.BLACK),
                                0,
                                successText.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            progress.setMessage(successSpannable)
                            val check = ContextCompat.getDrawable(activity, R.drawable.ic_checkpx)!!
                            val scale = fragment.resources.displayMetrics.density
                            // Density 3.0 gives 50.9 × 3 = 152.7, rounded to 153 px for both width
                            // and height.
                            val size = (50.9f * scale).roundToInt()
                            val bounds = Rect(0, 0, size, size)
                            // important (size is now assigned to max width and max height)
                            check.bounds = bounds
                            progress.setIndeterminateDrawable(check)
                            val bundle = Bundle()
                            bundle.putBoolean(
                                "requestedToSelf",
                                (activity.let {
                                    // Compared with the entered number, so requestedToSelf is true
                                    // only when the user sent the request to their own identifier.
                                    LoginSingleton.getInstance(it).userDocSnapshot!!.data!!["favorite_account_identifier"] as String
                                } == phoneNumber))
                            val analytics = FirebaseAnalytics.getInstance(activity)
                            analytics.logEvent("truth_requested", bundle)
                            val handler = Handler()
                            // Without this delayed dismissal, the success dialog would stay open.
                            handler.postDelayed({
                                // Close the dialog after 2 seconds
                                progress.dismiss()
                            }, 2000)
                        }
                    }
            }
        }
    }
}
