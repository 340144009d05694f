package com.evdato

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.View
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

@Suppress("SpellCheckingInspection")
class MessagingDetailFragment : Fragment() {

    private var isSecondLayerMessageDetail = false
    private var selfSending = false

    private var isPlatonic: Boolean = true

    private var isPlainChat: Boolean = true

    private fun onFirstContactClick(isShowingBottomSheet: AtomicReference<Boolean?>, fragment: MessagingDetailFragment, view: View) {
        if (isShowingBottomSheet.get() != true) {
            isShowingBottomSheet.set(true)
            val modalBottomSheet = ModalBottomSheet3Options()
            val matches = Patterns.EMAIL_ADDRESS.matcher(fragment.other_account_identifier).matches()
            modalBottomSheet.firstOptionTitle = if (matches) "Copy Email" else "Copy Phone Number"
            modalBottomSheet.thirdOptionTitle = "See All Conversations"
            modalBottomSheet.hideSecondOption = true
            modalBottomSheet.bottomSheetOnClickListener =
                MessagingDetailFragmentOnCreateViewClosure4x1(modalBottomSheet, isShowingBottomSheet, fragment, matches)

            modalBottomSheet.show(
                (fragment.activity as AppCompatActivity).supportFragmentManager,
                "ModalBottomSheet"
            )
        }
    }

    private fun onSecondContactClick(isShowingBottomSheet: AtomicReference<Boolean?>, fragment: MessagingDetailFragment, view: View) {
        if (isShowingBottomSheet.get() != true) {
            isShowingBottomSheet.set(true)
            val modalBottomSheet = ModalBottomSheet3Options()
            val matches = Patterns.EMAIL_ADDRESS.matcher(fragment.other_account_identifier).matches()
            modalBottomSheet.firstOptionTitle = if (matches) "Copy Email" else "Copy Phone Number"
            modalBottomSheet.thirdOptionTitle = "See All Conversations"
            modalBottomSheet.hideSecondOption = true
            modalBottomSheet.bottomSheetOnClickListener =
                MessagingDetailFragmentOnCreateViewClosure5x1(modalBottomSheet, isShowingBottomSheet, fragment, matches)

            modalBottomSheet.show(
                (fragment.activity as AppCompatActivity).supportFragmentManager,
                "ModalBottomSheet"
            )
        }
    }

    private fun onTruthDetailClick(fragment: MessagingDetailFragment, view: View) {
        val intent = Intent(fragment.activity as AppCompatActivity, TruthActivity::class.java)
        intent.putExtra("isSending", false)
        intent.putExtra("truthRating", fragment.truthRating)
        intent.putExtra("truthJustifications", fragment.truthJustifications)
        intent.putExtra(
            "senderNameOrAccountIdentifier",
            if (fragment.noop == "") fragment.other_account_identifier else fragment.noop
        )
        intent.putExtra("isPlatonic", fragment.isPlatonic())
        intent.putExtra(
            "sender_identifier",
            if (fragment.currentUserIsTruthCreator) fragment.account_identifier else fragment.other_account_identifier
        )
        intent.putExtra(
            "receiver_identifier",
            if (fragment.currentUserIsTruthCreator) fragment.other_account_identifier else fragment.account_identifier
        )
        fragment.startActivity(intent)
    }

    private fun onLeaveButtonClick(fragment: MessagingDetailFragment, view: View) {
        // to prevent previewing from going forward.
        if (LoginSingleton.getInstance(fragment.activity as Activity).isAppPreviewing()) {
            LoginSingleton.getInstance(fragment.activity as Activity)
                .showIsPreviewingMessage((fragment.activity as Activity))
            return
        }

        val activity = fragment.activity as AppCompatActivity
        val builder = AlertDialog.Builder(activity)
        val sectionCensorButtonDialog: AlertDialog

        builder.setTitle("Confirm leaving")

        builder.setMessage(
            if (!fragment.isPlainChat()) {
                "Would you like to leave this conversation? You will not be able to come back and see this Truth again."
            } else {
                "Would you like to leave this conversation? You will not be able to come back and see this plain chat again."
            }
        )

        builder.setPositiveButton("Leave") { _, _ ->
            if (!InternetStatus.isConnected(activity)) {
                val builderTemp = AlertDialog.Builder(activity)
                builderTemp.setTitle("No Internet")
                builderTemp.setMessage("You need the internet connection to leave conversations.")
                builderTemp.setNegativeButton("OK") { _, _ -> null }

                val dialog = builderTemp.create()
                dialog.apply {
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    show()
                }
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(activity, R.color.tintColor)
                )
            } else {
                val data = hashMapOf(
                    "truth_identifier" to fragment.truth_identifier,
                    "account_identifier" to fragment.account_identifier,
                    "receiver_identifier" to fragment.other_account_identifier,
                    "selfSending" to fragment.selfSending
                )
                activity.window.setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                val s = SpannableString("Loading. . .")
                s.setSpan(
                    AbsoluteSizeSpan(17, true),
                    0,
                    "Loading. . .".length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                s.setSpan(StyleSpan(Typeface.BOLD), 0, "Loading. . .".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                s.setSpan(ForegroundColorSpan(Color.BLACK), 0, "Loading. . .".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val dialog: ProgressDialog? = ProgressDialog.show(activity, "", s, true)
                SendMessageSingleton.getInstance(activity).functions
                    .getHttpsCallable("leaveConversationLetOtherPersonKnow").call(data)
                    .continueWith { task ->
                        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        if (!task.isSuccessful) {
                            dialog?.dismiss()
                            val e = task.exception
                            if (e is FirebaseFunctionsException) {
                                val code = e.code
                                val details = e.details as String?
                                if (e.message != null) {
                                    fragment.showErrorTitleMessage("Error", details ?: "", null)
                                } else {
                                    fragment.showErrorTitleMessage("Error", e.toString(), null)
                                }
                            } else {
                                fragment.showErrorTitleMessage("Error", e.toString(), null)
                            }
                        } else {
                            val a = SpannableString("Success")
                            a.setSpan(AbsoluteSizeSpan(17, true), 0, "Success".length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            a.setSpan(StyleSpan(Typeface.BOLD), 0, "Success".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            a.setSpan(ForegroundColorSpan(Color.BLACK), 0, "Success".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            dialog?.setMessage(a)
                            val customLoader =
                                ContextCompat.getDrawable(activity, R.drawable.ic_checkpx)
                            customLoader!!.bounds = Rect(0, 0, 140, 140)
                            dialog?.setIndeterminateDrawable(customLoader)
                            Handler().postDelayed({
                                val action = MessagingDetailFragmentDirections.actionGlobalMessageListFragment()
                                NavHostFragment
                                    .findNavController(fragment.fragmentManager!!.findFragmentById(R.id.nav_host_fragment)!!)
                                    .navigate(action)


                                if (!fragment.isSecondLayerMessageDetail) {
                                    SendMessageSingleton.getInstance(activity).messagingFragment =
                                        null
                                    RealTimeDatabaseSingleton.getInstance(activity).messagingFragment =
                                        null
                                } else {
                                    SendMessageSingleton.getInstance(activity).secondLayerMessagingFragment =
                                        null
                                    RealTimeDatabaseSingleton.getInstance(activity).secondLayerMessagingFragment =
                                        null
                                }
                            }, 1000)
                        }
                    }
            }
        }
        builder.setNegativeButton("Cancel") { _, _ -> null }

        sectionCensorButtonDialog = builder.create()
        sectionCensorButtonDialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }

        sectionCensorButtonDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor)
        )
        sectionCensorButtonDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor)
        )
    }

    private fun onThirdContactClick(isShowingBottomSheet: AtomicReference<Boolean?>, fragment: MessagingDetailFragment, view: View) {
        if (isShowingBottomSheet.get() != true) {
            isShowingBottomSheet.set(true)
            val modalBottomSheet = ModalBottomSheet3Options()
            val matches = Patterns.EMAIL_ADDRESS.matcher(fragment.other_account_identifier).matches()
            modalBottomSheet.firstOptionTitle = if (matches) "Copy Email" else "Copy Phone Number"
            modalBottomSheet.thirdOptionTitle = "See All Conversations"
            modalBottomSheet.hideSecondOption = true
            modalBottomSheet.bottomSheetOnClickListener =
                MessagingDetailFragmentOnCreateViewClosure8x1(modalBottomSheet, isShowingBottomSheet, fragment, matches)

            modalBottomSheet.show(
                (fragment.activity as AppCompatActivity).supportFragmentManager,
                "ModalBottomSheet"
            )
        }
    }

    private fun onSecondTruthDetailClick(fragment: MessagingDetailFragment, view: View) {
        val intent = Intent(fragment.activity as AppCompatActivity, TruthActivity::class.java)
        intent.putExtra("isSending", false)
        intent.putExtra("truthRating", fragment.truthRating)
        intent.putExtra("truthJustifications", fragment.truthJustifications)
        intent.putExtra(
            "senderNameOrAccountIdentifier",
            if (fragment.noop == "") fragment.other_account_identifier else fragment.noop
        )
        intent.putExtra("isPlatonic", fragment.isPlatonic())
        intent.putExtra(
            "sender_identifier",
            if (fragment.currentUserIsTruthCreator) fragment.account_identifier else fragment.other_account_identifier
        )
        intent.putExtra(
            "receiver_identifier",
            if (fragment.currentUserIsTruthCreator) fragment.other_account_identifier else fragment.account_identifier
        )
        fragment.startActivity(intent)
    }

    private fun onSecondLeaveButtonClick(fragment: MessagingDetailFragment, view: View) {
        // to prevent previewing from going forward.
        if (LoginSingleton.getInstance(fragment.activity as Activity).isAppPreviewing()) {
            LoginSingleton.getInstance(fragment.activity as Activity)
                .showIsPreviewingMessage((fragment.activity as Activity))
            return
        }

        val activity = fragment.activity as AppCompatActivity
        val builder = AlertDialog.Builder(activity)
        val sectionCensorButtonDialog: AlertDialog

        builder.setTitle("Confirm leaving")

        builder.setMessage(
            if (!fragment.isPlainChat()) {
                "Would you like to leave this conversation? You will not be able to come back and see this Truth again."
            } else {
                "Would you like to leave this conversation? You will not be able to come back and see this plain chat again."
            }
        )

        builder.setPositiveButton("Leave") { dialogInterface, which ->
            onSecondLeaveConfirmed(activity, fragment, dialogInterface, which)
        }
        builder.setNegativeButton("Cancel") { _, _ -> null }

        sectionCensorButtonDialog = builder.create()
        sectionCensorButtonDialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }

        sectionCensorButtonDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor)
        )
        sectionCensorButtonDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor)
        )
    }
}
