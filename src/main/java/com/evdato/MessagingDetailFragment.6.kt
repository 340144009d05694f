package com.evdato

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.functions.FirebaseFunctionsException
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.evdato.singletons.SendMessageSingleton
import java.util.concurrent.atomic.AtomicReference

// Click and switch handlers for leaving a conversation, blocking an account,
// changing notifications, and requesting close ties, plus their dialog logic.
class MessagingDetailFragment : Fragment() {
    private var selfSending = false
    private var isReceiverAlsoOneOfYourAccounts = false
    private var isSecondLayerMessageDetail = false
    private var currentUserRequestedToBecomeCloseTies = false

    private fun leaveConversation(activity: AppCompatActivity, fragment: MessagingDetailFragment, di: DialogInterface, id:Int){

        if (!InternetStatus.isConnected(activity)){
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setTitle("No Internet")
            dialogBuilder.setMessage("You need the internet connection to leave conversations.")
            dialogBuilder.setNegativeButton("OK"){di, id -> fragment.dismissNoInternetDialog(di, id)}
            val alertDialog = dialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
            val b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            b.setTextColor(ContextCompat.getColor(activity, R.color.tintColor))

            return
        }

        val data = hashMapOf(
            "truth_identifier" to fragment.truth_identifier,
            "account_identifier" to fragment.account_identifier,
            "receiver_identifier" to fragment.other_account_identifier,
            "selfSending" to fragment.selfSending
        )

        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        val loading = SpannableString("Loading. . .")
        loading.setSpan(AbsoluteSizeSpan(17, true), 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        loading.setSpan(StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        loading.setSpan(ForegroundColorSpan(Color.BLACK), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val dialog = ProgressDialog.show(activity, "", loading, true)

        SendMessageSingleton.getInstance(activity).functions
            .getHttpsCallable("leaveConversationLetOtherPersonKnow")
            .call(data)
            .continueWith { task ->

                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                val errString = "Error"

                if (!task.isSuccessful) {

                    dialog?.dismiss()

                    val e = task.exception
                    if (e is FirebaseFunctionsException) {
                        val message = e.details as String?

                        if (e.message != null)
                            fragment.showErrorTitleMessage(errString, message ?: "", null)
                        else
                            fragment.showErrorTitleMessage(errString, e.toString(), null)
                    } else {
                        fragment.showErrorTitleMessage(errString, e.toString(), null)
                    }
                } else {

                    val success = SpannableString("Success")
                    success.setSpan(AbsoluteSizeSpan(17, true), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    success.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    success.setSpan(ForegroundColorSpan(Color.BLACK), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    dialog?.setMessage(success)

                    val green_check = ContextCompat.getDrawable(activity, R.drawable.ic_checkpx)!!
                    green_check.bounds = Rect(0, 0, 140, 140)
                    dialog?.setIndeterminateDrawable(green_check)

                    Handler().postDelayed(Runnable {
                        val action = MessagingDetailFragmentDirections.actionGlobalMessageListFragment()
                        val frag = fragment.fragmentManager!!.findFragmentById(R.id.nav_host_fragment)
                        NavHostFragment.findNavController(frag!!).navigate(action)

                        if (fragment.isSecondLayerMessageDetail){
                            SendMessageSingleton.getInstance(activity).setSecondLayerMessagingFragment(null)
                            RealTimeDatabaseSingleton.getInstance(activity).setSecondLayerMessagingFragment(null)

                        }
                        else{
                            SendMessageSingleton.getInstance(activity).messagingFragment = null
                            RealTimeDatabaseSingleton.getInstance(activity).messagingFragment = null
                        }


                    }, 1000)
                }
            }

    }


    private fun onBlockAccountClicked(fragment: MessagingDetailFragment, v: View) {
        if (LoginSingleton.getInstance(fragment.activity as Activity).isAppPreviewing) {
            LoginSingleton.getInstance(fragment.activity as Activity).showIsPreviewingMessage(fragment.activity as Activity)
            return
        }

        LoginSingleton.getInstance(fragment.activity as AppCompatActivity)
            .blockAccount(fragment.other_account_identifier, fragment.noop, fragment.activity as AppCompatActivity, MessagingDetailFragmentOnCreateViewClosure11x1)
    }

    private fun onNotificationsSwitchChanged(
        ignoreSwitchOnce: AtomicReference<Boolean?>,
        fragment: MessagingDetailFragment, buttonView: CompoundButton, isChecked: Boolean
    ) {

        if (ignoreSwitchOnce.get() == true) {
            ignoreSwitchOnce.set(false)
        } else {
            if (!InternetStatus.isConnected(fragment.activity as AppCompatActivity)) {
                val dialogBuilder = AlertDialog.Builder(fragment.activity as AppCompatActivity)
                dialogBuilder.setTitle("No internet!")
                dialogBuilder.setMessage("Please connect to the internet before making the request to leave the conversation.")
                dialogBuilder.setNegativeButton("OK") { di, id -> fragment.dismissNoConnectionDialog(di, id) }
                val alertDialog = dialogBuilder.create()
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
                val b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                b.setTextColor(ContextCompat.getColor(fragment.activity as AppCompatActivity,R.color.tintColor))

                ignoreSwitchOnce.set(true)
                fragment.notificationsSwitch.isChecked = !isChecked

                return
            }

            val activity = fragment.activity as AppCompatActivity
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setTitle("Confirm Turning Notifications " +  (if (isChecked) "ON" else "OFF"))
            dialogBuilder.setMessage("")
            dialogBuilder.setPositiveButton("Confirm") { dialog1, id ->
                val userMap = LoginSingleton.getInstance(activity).userDocSnapshot!!.data!!

                val accountsArray =  userMap["accounts"] as Map<String,Map<String,Any?>>
                for ((key1, value) in accountsArray) {
                    if (value["account_identifier"] == fragment.account_identifier){
                        RealTimeDatabaseSingleton.getInstance(activity).ref.child(key1).child("t")
                            .child(fragment.truth_identifier!!).child("n_e").setValue(isChecked)
                        break
                    }
                }
            }
            dialogBuilder.setNegativeButton("Cancel"){ dialog1, id ->
                //pressed cancel, so switch the switch back
                ignoreSwitchOnce.set(true)
                fragment.notificationsSwitch.isChecked = !isChecked
            }
            val alertDialog = dialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
            var b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            b.setTextColor(ContextCompat.getColor(fragment.activity as AppCompatActivity,R.color.tintColor))

            b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setTextColor(ContextCompat.getColor(fragment.activity as AppCompatActivity,R.color.tintColor))
        }
    }

    private fun requestCloseTies(
        isBecomingCloseTies: AtomicReference<Boolean?>,
        fragment: MessagingDetailFragment,
        v: View
    ) {
            if (isBecomingCloseTies.get() == true){
                return
            }

            if (!InternetStatus.isConnected(fragment.activity as AppCompatActivity)){
                fragment.showErrorTitleMessage("Error","No internet connection.", null)
                return
            }

            (fragment.activity as AppCompatActivity).window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            isBecomingCloseTies.set(true)


            val loading = SpannableString("Sending. . .")
            loading.setSpan(AbsoluteSizeSpan(17, true), 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            loading.setSpan(StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            loading.setSpan(ForegroundColorSpan(Color.BLACK), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val dialog = ProgressDialog.show(fragment.activity as AppCompatActivity, "", loading, true)

            // Create the arguments to the callable function.
            val data = hashMapOf(
                "becomeCloseTies" to !fragment.currentUserRequestedToBecomeCloseTies,
                "sender_name" to LoginSingleton.getInstance(fragment.activity as AppCompatActivity).userDocSnapshot!!.data!!["name"] as String,
                "sender_account_identifier" to fragment.account_identifier,
                "receiver_account_identifier" to fragment.other_account_identifier,
                "truth_identifier" to fragment.truth_identifier!!
            )

            if (fragment.isReceiverAlsoOneOfYourAccounts)
                data["selfSending"] = true

            SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).functions
                .getHttpsCallable("sendMessage")
                .call(data)
                .continueWith{ task -> fragment.onSendMessageResult(fragment, isBecomingCloseTies, dialog, task)}
    }
}
