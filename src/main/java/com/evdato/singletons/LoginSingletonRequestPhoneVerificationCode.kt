/*
 * Callback run after a phone-entry step finishes or is abandoned. It rejects numbers already
 * listed on the user's document. Otherwise it calls the getVerificationCode Cloud Function behind
 * a styled "Loading" dialog. On success it passes the number, flag and completion to the
 * singleton's phone verification step. Failure paths report false through completion, while the
 * success path forwards completion instead of invoking it.
 */
package com.evdato.singletons

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.Typeface.BOLD
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.google.firebase.functions.FirebaseFunctionsException

internal class LoginSingletonRequestPhoneVerificationCode(
    private val completion: (Boolean) -> Unit,
    private val singleton: LoginSingleton,
    private val activity: Activity,
    private val claimingAdditionalAccount: Boolean
) : (Boolean, String) -> Unit {
    override operator fun invoke(wasCompleted: Boolean, phoneNumber: String) {
        // A false wasCompleted means nothing is recorded or sent, and completion receives false.
        if (!wasCompleted) {
            completion.invoke(false)
            return
        }
        // The number is stored before the duplicate check, so even a rejected number stays
        // recorded as the current name.
        singleton.setCurrentlyLogginInName(phoneNumber)
        // Data is force-unwrapped once the snapshot exists. account_identifiers is cast to a
        // string list and compared by exact equality, so a differently formatted copy of the same
        // number is not caught.
        if (
            singleton.userDocSnapshot != null &&
            singleton.userDocSnapshot!!.data!!["account_identifiers"] != null &&
            (singleton.userDocSnapshot!!.data!!["account_identifiers"] as List<String>).contains(
                phoneNumber
            )
        ) {
            singleton.showAlertWithTitle("You already added $phoneNumber as one of your accounts!",
                    "",
                    null,
                    this.activity)
            completion.invoke(false)
            return
        }
        // The returned value travels to the server as server_destination_id.
        val serverDestinationId = singleton.existingThreat(phoneNumber)
        val spannable = SpannableString("Loading")
        // Each span runs from index 0 to 7, covering all of "Loading". The size is 17 dip.
        spannable.setSpan(AbsoluteSizeSpan(17, true), 0, 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannable.setSpan(StyleSpan(BOLD), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(Color.BLACK), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The indeterminate dialog is closed at the top of the continuation regardless of success.
        val progressDialog = ProgressDialog.show(this.activity, "", spannable, true)
        val parameters = hashMapOf("account_identifier" to phoneNumber,
                "server_destination_id" to serverDestinationId)
        // Without an executor, continueWith runs its block on the main thread, which the dialog
        // and alert calls rely on.
        SendMessageSingleton.getInstance(activity).functions
            .getHttpsCallable("getVerificationCode")
            .call(parameters).continueWith { task ->
                progressDialog.dismiss()
                if (!task.isSuccessful) {
                    if (task.exception is FirebaseFunctionsException) {
                        val exception = task.exception as FirebaseFunctionsException
                        val details = exception.details as String?
                        if (exception.message != null &&
                            exception.message == "too_many_verification_requests") {
                            // For the rate-limit message, the server's details string is shown, or
                            // an empty body if details is null.
                            singleton.showAlertWithTitle("Error",
                                    details ?: "",
                                    null,
                                    this.activity)
                        } else {
                            // While online, the alert names the number and includes the exception
                            // details. Offline, it only reports the missing connection.
                            if (InternetStatus.isConnected(this.activity)) {
                                singleton.showAlertWithTitle("Error",
                                        "Could not retrieve verification code from server for $phoneNumber. ${details}. Please contact us at help@support.example if this error persists.",
                                        null,
                                        this.activity)
                            } else {
                                singleton.showAlertWithTitle("Error",
                                        "No internet connection.",
                                        null,
                                        this.activity)
                            }
                        }
                    } else {
                        // Any other exception type is shown through its toString output.
                        singleton.showAlertWithTitle("Error",
                                task.exception.toString(),
                                null,
                                this.activity)
                    }
                    // Every failure branch reaches this single false report.
                    completion.invoke(false)
                    return@continueWith
                }
                // Completion is forwarded rather than called, along with
                // claimingAdditionalAccount, so the phone verification step delivers the final
                // result.
                singleton.enterPhoneVerificationWithPhoneNumber(phoneNumber,
                        this.claimingAdditionalAccount,
                        false,
                        this.activity,
                        this.completion)
            }
    }
}
