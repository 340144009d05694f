/*
 * Acts as a callback that receives the boolean result of an app-preview login for a LoginActivity.
 * On success it clears the activity's two identifier fields, starts MainActivity and logs an
 * analytics event carrying the user's name and account. In both outcomes it re-enables the phone
 * and email verification buttons.
 */
package com.evdato

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.google.firebase.analytics.FirebaseAnalytics
import com.evdato.singletons.LoginSingleton

internal class LoginActivityAppPreviewLoginCompletion(private val loginActivity: LoginActivity) : (Boolean) -> Unit{
    override fun invoke(success: Boolean) {
        if(success){
            val mainActivityIntent = Intent(loginActivity, MainActivity::class.java)
            loginActivity.truth_identifier = null
            loginActivity.message_identifier = null
            loginActivity.startActivity(mainActivityIntent)
            //log successful login.
            val bundle: Bundle = Bundle()
            // The logged name falls back to "new account" when the user document snapshot, its
            // data or its "name" entry is null.
            bundle.putString("name", if (LoginSingleton.getInstance(loginActivity.applicationContext).userDocSnapshot?.data?.get("name") != null)
                LoginSingleton.getInstance(loginActivity.applicationContext).userDocSnapshot!!.data!!["name"] as String
            else
                "new account"
            )
            bundle.putString("account", LoginSingleton.getInstance(loginActivity.applicationContext).currentlyLogginInName)
            FirebaseAnalytics.getInstance(loginActivity).logEvent("app_preview_successful_log_in", bundle)
        }
        // This runs on failure as well as on success.
        loginActivity.findViewById<Button>(R.id.verifyPhoneNumberBtn).isEnabled = true
        loginActivity.findViewById<Button>(R.id.verifyEmailAddressBtn).isEnabled = true
    }

}
