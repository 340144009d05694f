/*
 * Runs the login screen: it reads an optional message/truth pair from the launch intent, links
 * LoginSingleton and RealTimeDatabaseSingleton to each other, and restores the already-read map
 * from private shared preferences. It then blocks touches while LoginSingleton tries to log in
 * again, and on success it opens MainActivity, forwarding the pair. The phone and email buttons
 * delegate verification to LoginSingleton. The preview button calls the confirmVerificationCode
 * callable, signs in to Firebase with the returned custom token and hands off to
 * finishLoggingInWithCompletionHandler. Every button handler dereferences LoginSingleton's
 * sharedPreferences with !!, so it must already have been set in onCreate.
 */
package com.evdato

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.evdato.singletons.SendMessageSingleton

import java.util.LinkedHashMap

class LoginActivity : AppCompatActivity() {

    lateinit var progressBar: ContentLoadingProgressBar
    /**
     * Pending deep-link target for MainActivity, set in onCreate only when both intent extras
     * exist and cleared again once a login succeeds.
     */
    var message_identifier: String? = null
    var truth_identifier: String? = null
    /**
     * Copied into LoginSingleton.goToMessageDetailOnce; getBoolean yields false when the extra is
     * absent.
     */
    var open_message_detail_once: Boolean = false

    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // If either identifier extra is missing, both fields stay null and the open-detail flag
        // stays false, so a half-specified target is never forwarded.
        if (intent != null && intent.extras != null) {
            if (intent.extras!!.getString("message_identifier") != null &&
                intent.extras!!.getString("truth_identifier") != null) {
                message_identifier = intent.extras!!.getString("message_identifier")!!
                truth_identifier = intent.extras!!.getString("truth_identifier")!!
                open_message_detail_once  = intent.extras!!.getBoolean("open_message_detail")
            }
        }

        val gson = Gson()
        // This assignment must happen before any button handler runs, because each of them calls
        // sharedPreferences!! and would throw if it were still null.
        LoginSingleton.getInstance(applicationContext).sharedPreferences = getSharedPreferences("2131951671.user", Context.MODE_PRIVATE)
        LoginSingleton.getInstance(applicationContext).goToMessageDetailOnce = open_message_detail_once

        // Load already read truths once from last app opening
        val alreadyReadTruthTwJson = LoginSingleton.getInstance(applicationContext).sharedPreferences!!.getString("alreadyReadTruthTwJson", "")!!
        // On first launch the stored value is the empty default, Gson returns null for empty
        // input, and the elvis falls back to an empty LinkedHashMap, so alreadyReadTruthTw is
        // never null here.
        LoginSingleton.getInstance(applicationContext).alreadyReadTruthTw = gson.fromJson(alreadyReadTruthTwJson, StringToDoubleMapTypeToken().type) ?: LinkedHashMap()

        // The two singletons get references to each other here, so either can call the other
        // without another getInstance lookup.
        LoginSingleton.getInstance(applicationContext).realTimeDatabaseSingleton = RealTimeDatabaseSingleton.getInstance(applicationContext)
        RealTimeDatabaseSingleton.getInstance(applicationContext).loginSingleton = LoginSingleton.getInstance(applicationContext)

        (application as MyApplication).initializeThingsApplicationOpened()

        // Spinner and don't let user do interaction with screen until logged in
        progressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // FLAG_NOT_TOUCHABLE makes the whole window ignore taps until the relog-in callback clears
        // it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );

        // The callback receives true when a saved session was restored; touch input and the
        // spinner are restored in both outcomes.
        LoginSingleton.getInstance(applicationContext).relogInIfPossibleWithCompletionHandler(this) {
            if(it) {
                val intent = Intent(this, MainActivity::class.java)
                // Only truth_identifier is checked, because onCreate sets both fields together.
                // For example, a launch carrying both extras forwards both under the segue keys.
                if (this.truth_identifier != null) {
                    intent.putExtra("selected_truth_identifier_to_segue", this.truth_identifier)
                    intent.putExtra("selected_message_identifier_to_segue", this.message_identifier)
                }
                startActivity(intent)
                // Cleared after forwarding, so the pending target is handed to MainActivity at
                // most once from this path.
                this.truth_identifier = null
                this.message_identifier = null
            } else {
                val bundle = Bundle()
                // Logged with an empty bundle when no saved session could be restored and the user
                // is left on this screen.
                FirebaseAnalytics.getInstance(this).logEvent("login_page_open_without_relogging_in", bundle)
            }
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            progressBar.visibility = View.GONE
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun verifyPhoneNumberBtnPressed(view: View) {
        // The preview mode flag is switched off in memory and also saved with commit, which writes
        // synchronously, before real verification begins.
        LoginSingleton.getInstance(applicationContext).appPreviewing = false
        with (LoginSingleton.getInstance(applicationContext).sharedPreferences!!.edit()) {
            putBoolean("isAppPreviewing", false)
            commit()
        }
        // Both buttons are disabled so a second login flow cannot start while this one runs; the
        // callback re-enables them whether or not login succeeded.
        findViewById<Button>(R.id.verifyPhoneNumberBtn).isEnabled = false
        findViewById<Button>(R.id.verifyEmailAddressBtn).isEnabled = false
        // The callback gets true only on a completed login. On failure nothing navigates and only
        // the buttons are restored.
        LoginSingleton.getInstance(applicationContext).addAdditionalPhoneNumber(this, false) {
            if(it) {
                // Successfully logged in. Take user to main page!
                val intent = Intent(this, MainActivity::class.java)
                // A manual login drops any pending deep-link target, and the new intent carries no
                // extras.
                this.truth_identifier = null
                this.message_identifier = null
                startActivity(intent)

                val bundle = Bundle()
                // Falls back to "new account" when the snapshot, its data or its name field is
                // null. A non-null name that is not a String would make the cast throw.
                val name = if(LoginSingleton.getInstance(applicationContext).userDocSnapshot?.getData()?.get("name") != null) LoginSingleton.getInstance(applicationContext).userDocSnapshot!!.getData()!!["name"] as String else "new account"
                bundle.putString("name", name)
                // currentlyLogginInName is whatever LoginSingleton recorded during the
                // verification flow that just finished.
                bundle.putString("account", LoginSingleton.getInstance(applicationContext).currentlyLogginInName)
                FirebaseAnalytics.getInstance(this).logEvent("successful_phone_login", bundle)
            }
            findViewById<Button>(R.id.verifyPhoneNumberBtn).isEnabled = true
            findViewById<Button>(R.id.verifyEmailAddressBtn).isEnabled = true
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun verifyEmailAddressBtnPressed(view: View) {
        LoginSingleton.getInstance(applicationContext).appPreviewing = false
        with (LoginSingleton.getInstance(applicationContext).sharedPreferences!!.edit()) {
            putBoolean("isAppPreviewing", false)
            commit()
        }

        findViewById<Button>(R.id.verifyPhoneNumberBtn).isEnabled = false
        findViewById<Button>(R.id.verifyEmailAddressBtn).isEnabled = false
        // Mirrors the phone handler, except that it starts email verification and logs a different
        // analytics event.
        LoginSingleton.getInstance(applicationContext).addAdditionalEmail(this, false) {
            if(it) {
                // Successfully logged in. Take user to main page!
                val intent = Intent(this, MainActivity::class.java)
                this.truth_identifier = null
                this.message_identifier = null
                startActivity(intent)

                val bundle = Bundle()
                val name = if(LoginSingleton.getInstance(applicationContext).userDocSnapshot?.getData()?.get("name") != null) LoginSingleton.getInstance(applicationContext).userDocSnapshot!!.getData()!!["name"] as String else "new account"
                bundle.putString("name", name)
                bundle.putString("account", LoginSingleton.getInstance(applicationContext).currentlyLogginInName)
                FirebaseAnalytics.getInstance(this).logEvent("successful_email_login", bundle)
            }
            findViewById<Button>(R.id.verifyPhoneNumberBtn).isEnabled = true
            findViewById<Button>(R.id.verifyEmailAddressBtn).isEnabled = true
        }
    }

    @SuppressLint("CommitPrefEdits", "SetTextI18n")
    fun appPreviewBtnPressed(view: View) {
        // The preview identity is set before anything else, so LoginSingleton's completion logic
        // sees the preview account as the one logging in.
        LoginSingleton.getInstance(applicationContext).currentlyLogginInName = "preview.account@mail.example"

        LoginSingleton.getInstance(applicationContext).appPreviewing = true
        with (LoginSingleton.getInstance(applicationContext).sharedPreferences!!.edit()) {
            putBoolean("isAppPreviewing", true)
            commit()
        }

        // The value from existingThreat is sent unchanged as server_destination_id in the callable
        // request below.
        val serverDestinationId = LoginSingleton.getInstance(this).existingThreat("preview.account@mail.example")

        // Loading Dialog Box
        val spannableMessage: Spannable = SpannableString("Loading")
        // The size span takes 17 with the dip flag set to true, so the text is 17dp; bold and
        // black also cover the full text length.
        spannableMessage.setSpan(AbsoluteSizeSpan(17, true), 0, spannableMessage.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableMessage.setSpan(StyleSpan(Typeface.BOLD), 0, spannableMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableMessage.setSpan(ForegroundColorSpan(Color.BLACK), 0, spannableMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Show loading thing until code verifies
        val dialog = ProgressDialog.show(
            this,
            "",
            spannableMessage,
            true)

        // The server is asked to confirm the preview account with a fixed code, and the
        // continuation runs on the callable's completion, first closing the loading dialog.
        SendMessageSingleton.getInstance(applicationContext).functions
            .getHttpsCallable("confirmVerificationCode")
            .call(hashMapOf(
                "account_identifier" to "preview.account@mail.example",
                "verification_code" to "PREVIEW_VERIFICATION_CODE",
                "server_destination_id" to serverDestinationId,
                "claiming_additional_account" to false))
            .continueWith { task ->
                dialog.dismiss()
                // A failed callable shows the alert and returns, so no Firebase sign-in is
                // attempted.
                if (!task.isSuccessful) {
                    dialog.dismiss()
                    showAlertWithTitle("Error", "Error Loading App Preview. Please try again and contact us at support@app.example if the error persists.", null, this)
                    return@continueWith
                }

                // The callable result must be a map that contains custom_token; the !! throws if
                // the key is missing.
                val data = task.result?.data as Map<String, String>
                val customToken = data["custom_token"]!!

                // Sign in into Firebase with the custom token
                Firebase.auth
                    .signInWithCustomToken(customToken)
                    .addOnCompleteListener(this) { signInTask ->
                        if (!signInTask.isSuccessful) {
                            dialog.dismiss()
                            showAlertWithTitle("Error", "Error Loading App Preview. Please try again and contact us at support@app.example if the error persists.", null, this)
                        } else {
                            dialog.dismiss()

                            with (LoginSingleton.getInstance(applicationContext).sharedPreferences!!.edit()) {
                                // Stored in whole seconds since the epoch. For example,
                                // 1700000000123 ms becomes 1700000000.
                                putLong("lastLoginTime", System.currentTimeMillis() / 1000)
                                commit()
                            }

                            // Completion of the preview login is delegated to LoginSingleton, with
                            // an LoginActivityAppPreviewLoginCompletion built around this
                            // activity.
                            LoginSingleton.getInstance(this).finishLoggingInWithCompletionHandler(this, LoginActivityAppPreviewLoginCompletion(this))
                        }
                    }
            }
    }


    /**
     * Shows a modal alert whose only button is a negative one labelled cancelBtnText or "OK". Back
     * presses and outside taps cannot dismiss it, so that button is the only way out.
     */
    fun showAlertWithTitle(titleText: String, messageString: String, cancelBtnText: String?, activity: Activity) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(titleText)
        alertDialogBuilder.setMessage(messageString)
        alertDialogBuilder.setNegativeButton(cancelBtnText ?: "OK") {
                _, _ ->
            // User cancelled the dialog
        }
        val alertDialog = alertDialogBuilder.create()
        // setCancelable(false) blocks the back button, and setCanceledOnTouchOutside(false)
        // ignores taps outside the dialog.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()

        // Change button color after the dialog is created
        val cancelBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        // AlertDialog builds its buttons when it is shown, so getButton has to be called after
        // show() to return a non-null button to recolor.
        cancelBtn.setTextColor(ContextCompat.getColor(
            activity,
            R.color.tintColor
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }
}
