package com.evdato

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.google.firebase.analytics.FirebaseAnalytics
import com.evdato.singletons.LoginSingleton

internal class LoginActivityAppPreviewBtnPressedClosure2x1x2(private val loginActivity: LoginActivity) : (Boolean) -> Unit{
    override fun invoke(success: Boolean) {
        if(success){
            val returningToPreviousActivityIntent = Intent(loginActivity, MainActivity::class.java)
            loginActivity.truth_identifier = null
            loginActivity.message_identifier = null
            loginActivity.startActivity(returningToPreviousActivityIntent)
            //log successful login.
            val paramsE: Bundle = Bundle()
            paramsE.putString("name", with(LoginSingleton.getInstance(loginActivity.applicationContext).userDocSnapshot?.data?.get("name") != null){
                when (this){
                    true -> LoginSingleton.getInstance(loginActivity.applicationContext).userDocSnapshot!!.data!!["name"] as String
                    else -> "new account"
                }
            })
            paramsE.putString("account", LoginSingleton.getInstance(loginActivity.applicationContext).currentlyLogginInName)
            FirebaseAnalytics.getInstance(loginActivity).logEvent("app_preview_successful_log_in", paramsE)
        }
        loginActivity.findViewById<Button>(R.id.verifyPhoneNumberBtn).isEnabled = true
        loginActivity.findViewById<Button>(R.id.verifyEmailAddressBtn).isEnabled = true
    }

}
