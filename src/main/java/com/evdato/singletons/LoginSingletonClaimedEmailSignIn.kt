/*
 * Callback that runs once an earlier step reports its boolean result. On true, it signs into
 * Firebase Auth with the stored custom token, starts the singleton's snapshot listener and reports
 * true. On false, or if sign-in fails, it dismisses the caller's progress dialog, shows an error
 * alert and reports false. The completion handler is called at most once per invoke. The dialog is
 * closed right away on failure and two seconds after a successful sign-in.
 */
package com.evdato.singletons

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

internal class LoginSingletonClaimedEmailSignIn(
    private val progressDialog: ProgressDialog,
    private val singleton: LoginSingleton,
    private val activity: Activity,
    private val completionHandler: (Boolean) -> Unit,
    private val customToken: String
) : (Boolean) -> Unit {
    override operator fun invoke(result: Boolean) {
        if (!result) {
            this.progressDialog.dismiss()
            singleton.showAlertWithTitle(
                "Error",
                "Error modifying security rule with the addition of a new account. Please log in again.",
                null,
                this.activity
            )
            this.completionHandler.invoke(false)
            return
        }
        // Sign-in starts only after the earlier step succeeded. The listener is bound to the
        // activity, so Firebase drops it if the activity stops first. In that case neither the
        // handler nor the dialog dismissal runs.
        val task = Firebase.auth.signInWithCustomToken(this.customToken)
        task.addOnCompleteListener(
            this.activity
        ) { signInTask ->
            if (!signInTask.isSuccessful) {
                this.progressDialog.dismiss()
                singleton.showAlertWithTitle(
                    "Error",
                    "Error modifying security rule with the addition of a new account. Please log in again.",
                    null,
                    this.activity
                )
                this.completionHandler.invoke(false)
                // Sign-out happens after the handler has already received false.
                singleton.signOut(this.activity)
                return@addOnCompleteListener
            }
            singleton.initializeSnapshotListener(
                this.activity,
                null,
                true
            )
            // Dismiss the progress dialog after a short delay
            Handler().postDelayed(
                {
                    // The enclosing instance is named explicitly because this line sits inside
                    // nested lambdas.
                    this@LoginSingletonClaimedEmailSignIn.progressDialog.dismiss()
                },
                2000
            )
            // The handler gets true immediately, while the dialog stays up for the remaining 2000
            // ms.
            this.completionHandler.invoke(true)
        }
    }
}
