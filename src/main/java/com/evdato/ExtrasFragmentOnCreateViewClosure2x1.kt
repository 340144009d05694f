/*
 * Runs after a monthly subscription purchase attempt and acts only when it succeeded. It shows a
 * loading dialog while LoginSingleton grants the subscription using the purchase token. If the
 * grant succeeds, the dialog switches to a check mark and "Success", the purchase singleton is
 * told the purchase finished, the dialog closes after two seconds and the fragment reloads. If the
 * grant fails, the dialog simply closes.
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

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.LoginSingleton

internal class ExtrasFragmentOnCreateViewClosure2x1(
    private val extrasFragment: ExtrasFragment
) : (Boolean, String?) -> Unit {

    override fun invoke(succeededPurchasingSubscription: Boolean, purchaseObjectToken: String?) {
        if (succeededPurchasingSubscription) {
            val loadingSpannableString = SpannableString("Loading. . .")
            // Spans cover indices 0 to 12, the full length of "Loading. . ." (seven letters plus
            // five dot and space characters), making the whole text 17dp, bold and black.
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
            // Indeterminate dialog with an empty title; the grant callback later updates or
            // dismisses this same instance.
            val progressDialog = ProgressDialog.show(extrasFragment.activity as Activity, "",
                loadingSpannableString, true)

            // purchaseObjectToken is forced non-null here, so a successful purchase reported with
            // a null token throws before any grant is requested.
            LoginSingleton.getInstance(extrasFragment.activity as AppCompatActivity)
                .grantUserEverythingMonthlySubscription(
                    extrasFragment.activity as AppCompatActivity,
                    purchaseObjectToken!!,
                    { isSuccess ->
                        if (isSuccess) {
                            val spannableString = SpannableString("Success")
                            // The range 0 to 7 matches the length of "Success".
                            spannableString.setSpan(
                                AbsoluteSizeSpan(17, true), 0, 7,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            spannableString.setSpan(
                                StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            spannableString.setSpan(
                                ForegroundColorSpan(android.graphics.Color.BLACK), 0, 7,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            progressDialog.setMessage(spannableString)
                            // The check drawable gets fixed 140 by 140 pixel bounds before it
                            // replaces the spinning indicator.
                            val mDrawable = ContextCompat.getDrawable(extrasFragment.activity as Activity, R.drawable.ic_checkpx)!!
                            mDrawable.setBounds(Rect(0, 0, 140, 140))
                            progressDialog.setIndeterminateDrawable(mDrawable)
                            InAppPurchaseObject.getInstance(extrasFragment.activity as Activity).finishedPurchasingEverythingSuccessfully()
                            Handler().postDelayed(
                                { progressDialog.dismiss() },
                                2000L
                            )

                            // The reload starts right away, not after the dialog closes.
                            extrasFragment.reloadData()
                        } else {
                            // A failed grant closes the dialog and shows no message.
                            progressDialog.dismiss()
                        }
                    }
                )
        }
    }
}
