/*
 * Handles the three-option bottom sheet on a messaging detail screen, much like the first-contact
 * listener, except that copying is also blocked while the app is previewing. The first button
 * copies the other account's identifier, trimming a country dialing code from phone numbers. The
 * third opens MainActivity with the fragment's identifiers. Both of these buttons dismiss the
 * sheet and clear the shared isShowingBottomSheet flag first, then show the previewing message and
 * stop if the app is previewing. The second button does nothing, and cancel only closes the sheet.
 */
package com.evdato

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.evdato.singletons.LoginSingleton

import java.util.concurrent.atomic.AtomicReference
import kotlin.text.startsWith

/**
 * The AtomicReference comes from the caller, so the false written here is seen wherever that
 * reference is read.
 */
class MessagingDetailFragmentSecondContactOptionsListener (private val modalBottomSheet: ModalBottomSheet3Options,
                                      private val isShowingBottomSheet: AtomicReference<Boolean?>,
                                      private val detailFragment: MessagingDetailFragment,
                                      private val isEmail: Boolean) :
    ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
    override fun firstBtnPressed() { //copy account
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()

        // This check runs after dismissing, so the sheet closes even when nothing is copied.
        if (LoginSingleton.getInstance(detailFragment.activity as Activity).isAppPreviewing()) {
            // while previewing, only show the previewing message
            LoginSingleton.getInstance(
                detailFragment.activity as Activity
            ).showIsPreviewingMessage(detailFragment.activity as Activity)
            return
        }

        // copy the identifier to the clipboard; phone numbers lose the country dialing code
        val clipboard =  ((detailFragment.activity) as AppCompatActivity).getSystemService(
            AppCompatActivity.CLIPBOARD_SERVICE) as ClipboardManager
        var textToCopy  = detailFragment.other_account_identifier
        if (!isEmail) {
            // If the code is null or the remainder is not 10 characters, the identifier is copied
            // whole. For example, with code 44 and 441234567890, 12 minus 2 is 10, giving
            // 1234567890.
            val countryDialingCode = LoginSingleton.getInstance(detailFragment.activity as AppCompatActivity).getCountryDialingCode(
                detailFragment.activity as AppCompatActivity
            )
            // strip the code only when a 10 digit number remains
            if (countryDialingCode != null && textToCopy.startsWith(countryDialingCode.toString())
                && textToCopy.length - countryDialingCode.toString().length
                == 10) {
                textToCopy  = textToCopy.substring(countryDialingCode.toString().length)

            }
        }
        val clip = ClipData.newPlainText("Copied text", textToCopy)
        clipboard.setPrimaryClip(clip)

    }

    override fun secondBtnPressed() {
        // no-op
    }

    /**
     * This dismisses before clearing the flag, the reverse of the order the other buttons use.
     */
    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
        isShowingBottomSheet.set(false)
    }

    override fun thirdBtnPressed() {
        // go to account
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()

        // while previewing, only show the previewing message
        if(LoginSingleton.getInstance((detailFragment.activity as Activity)).isAppPreviewing()) {
            LoginSingleton.getInstance(
                (detailFragment.activity as Activity)
            ).showIsPreviewingMessage((detailFragment.activity as Activity))
            return
        }

        // This line is reached only when the app is not previewing, and this path always sets
        // isSecondLayer to true.
        val intent = Intent(this.detailFragment.activity as AppCompatActivity, MainActivity::class.java)
        intent.putExtra("isSecondLayer", true)
        intent.putExtra("noop", this.detailFragment.noop)
        intent.putExtra("other_account_identifier",this.detailFragment.other_account_identifier)
        intent.putExtra("firstLayerTruthIdentifier",this.detailFragment.truth_identifier)
        intent.putExtra("isReceiverAlsoOneOfYourAccounts",this.detailFragment.isReceiverAlsoOneOfYourAccounts)

        detailFragment.startActivity(intent)

    }
}
