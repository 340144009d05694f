/*
 * Handles the buttons of a three-option bottom sheet shown for one row of CloseTiesAdapter. Every
 * handler first resets the shared isShowingBottomSheet flag and dismisses the sheet. The three
 * option handlers then stop with a message if the app is previewing; otherwise they act on the map
 * at adapter.closeTies[position]. The first opens LaunchActivity for that row's truth, the second
 * copies its account to the clipboard, and the third opens MainActivity as a second layer for that
 * account. The row is looked up by position when a button is pressed, so position must still index
 * the same entry then.
 */
package com.evdato

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.evdato.singletons.LoginSingleton
import java.util.concurrent.atomic.AtomicReference

/**
 * isShowingBottomSheet is shared with the code that shows the sheet, and all four handlers set it
 * to false.
 */
class CloseTiesAdapterCloseTieOptionsListener(private val modalBottomSheet: ModalBottomSheet3Options, private val isShowingBottomSheet: AtomicReference<Boolean?>, private val adapter: CloseTiesAdapter, private val position: Int, private val isEmail: Boolean): ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
    override fun firstBtnPressed() {
        //open the close tie's truth in a new launch activity
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        // The preview check runs after the dismiss, so in preview mode the sheet still closes and
        // the flag is still reset, but nothing else happens.
        if(LoginSingleton.getInstance(adapter.closeTiesActivity.get() as AppCompatActivity).isAppPreviewing()) {
            LoginSingleton.getInstance(adapter.closeTiesActivity.get() as AppCompatActivity).showIsPreviewingMessage(adapter.closeTiesActivity.get() as AppCompatActivity)
            return
        }

        val intent = Intent(adapter.closeTiesActivity.get()!!, LaunchActivity::class.java)
        // The entry must hold a String under truth_identifier; a missing or non-String value makes
        // the cast throw.
        intent.putExtra("truth_identifier", (adapter.closeTies[position]as Map<*,*>)["truth_identifier"] as String)
        // These extras are passed as strings, not booleans.
        intent.putExtra("message_identifier", "")
        intent.putExtra("omd", "false")
        intent.putExtra("specialNavigation", "true")
        adapter.closeTiesActivity.get()!!.startActivity(intent)
    }

    override fun secondBtnPressed() {
        //copy text to clipboard
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        if(LoginSingleton.getInstance(adapter.closeTiesActivity.get() as AppCompatActivity).isAppPreviewing()) {
            LoginSingleton.getInstance(adapter.closeTiesActivity.get() as AppCompatActivity).showIsPreviewingMessage(adapter.closeTiesActivity.get() as AppCompatActivity)
            return
        }
        var clipboard = adapter.closeTiesActivity.get()!!.getSystemService(
            Context.CLIPBOARD_SERVICE
        ) as ClipboardManager

        // pass text value to ClipData
        var stringToBeCopied = (adapter.closeTies[position] as Map<*,*>)["account"] as String
        //trim the country dialing code off the account, assuming it is a phone number
        if(!isEmail) {
            // A null dialing code skips trimming, and the account is copied unchanged.
            val countryCode = LoginSingleton.getInstance(adapter.closeTiesActivity.get()!!).getCountryDialingCode(adapter.closeTiesActivity.get()!!)
            if(countryCode != null) {
                // The code is trimmed only when it is a prefix and exactly ten characters remain
                // after it. With code 1, "12223334444" (11 characters) becomes "2223334444".
                // "2223334444" has no prefix, so it is left as is.
                if(stringToBeCopied.startsWith(countryCode.toString()) && stringToBeCopied.length - countryCode.toString().length == 10) {
                    stringToBeCopied = stringToBeCopied.substring(countryCode.toString().length)
                }
            }
        }

        val clip = ClipData.newPlainText("Copied text", stringToBeCopied)
        clipboard.setPrimaryClip(clip)
    }

    override fun thirdBtnPressed() {
        //navigate to second layer
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        if(LoginSingleton.getInstance(adapter.closeTiesActivity.get() as AppCompatActivity).isAppPreviewing()) {
            LoginSingleton.getInstance(adapter.closeTiesActivity.get() as AppCompatActivity).showIsPreviewingMessage(adapter.closeTiesActivity.get() as AppCompatActivity)
            return
        }
        // Becomes true when the row's account equals any entry in the user document's
        // account_identifiers. userDocSnapshot and its data are asserted non-null, so this throws
        // if the user document is not loaded.
        var isReceiverAlsoOneOfYourAccounts = false

        //if any of your accounts is equal to the receiverAccount then yes, the receiver is one of your accounts
        for(account in LoginSingleton.getInstance(adapter.closeTiesActivity.get()!!).userDocSnapshot!!.data!!["account_identifiers"] as List<String>) {
            // The loop does not break on a match, so later entries are still compared, but the
            // flag only ever turns true.
            if((adapter.closeTies[position] as Map<*,*>)["account"] == account) {
                isReceiverAlsoOneOfYourAccounts = true
            }
        }


        val intent = Intent(adapter.closeTiesActivity.get()!!, MainActivity::class.java)
        intent.putExtra("isSecondLayer", true)
        // The row's name goes under the extra key noop, and its account under
        // other_account_identifier. Both must be Strings or the cast throws.
        intent.putExtra("noop", (adapter.closeTies[position] as Map<*,*>)["name"] as String)
        intent.putExtra("other_account_identifier", (adapter.closeTies[position] as Map<*,*>)["account"] as String)
        intent.putExtra("firstLayerTruthIdentifier", "close ties")
        intent.putExtra("isReceiverAlsoOneOfYourAccounts", isReceiverAlsoOneOfYourAccounts)
        adapter.closeTiesActivity.get()!!.startActivity(intent)
    }

    /**
     * Cancel skips the preview check and only closes the sheet and clears the flag.
     */
    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
        isShowingBottomSheet.set(false)
    }
}
