package com.evdato

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.evdato.chatkit.IMessage
import com.evdato.chatkit.Message
import com.evdato.chatkit.MessagesListAdapter
import com.evdato.singletons.CryptLib
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton
import java.util.concurrent.atomic.AtomicReference

class MessagingFragmentFailedMessageOptionsListener
(private var regularMessageData: AtomicReference<Map<String,Any>?>, private var fragment: MessagingFragment, private var modalBottomSheet: ModalBottomSheet3Options, private var hideSecondOption: AtomicReference<Boolean?>, private var previousMessageAttachmentType: AtomicReference<String?>, private var message: Message): ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
    override fun firstBtnPressed()
    {
        if (regularMessageData.get()!!["u"] != null || regularMessageData.get()!!["imageData"] != null || regularMessageData.get()!!["soundData"] != null) {
            if (ContextCompat.checkSelfPermission(fragment.activity as AppCompatActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    MessagingFragment.REQUEST_DOWNLOADS_PERMISSION)

                fragment.requestDownloadsPermissionCompletion = { permissionWasGiven ->
                    if (permissionWasGiven) {
                        firstBtnPressed()
                    }
                }
                return
            }
        }

        fragment.showingBottomSheet = false
        modalBottomSheet.dismiss()

        if (fragment.room_closed) {
            fragment.showRecipientLeftTheConversationAlertIfNeeded()
            return
        }

        // The attachment message (with its data or uploaded location) and the plain message that belongs to it
        var regularMessageWithThisImageOrSoundWithoutURL: Map<String,Any>? = null
        var regularMessageWithThisImageOrSoundWithURL: Map<String,Any>? = null
        var imageData: ByteArray? = null
        var soundData: ByteArray? = null

        var failedMessageU: String? = null

        if (regularMessageData.get()!!["a_p"] != null) {
            val a_p = (regularMessageData.get()!!["a_p"] as Number).toDouble()

            for (i in 0 until fragment.messages.count()) {
                val message = fragment.messages[i]
                if (message["a_p"] != null) {
                    val m_a_p = (message["a_p"] as Number).toDouble()
                    if (m_a_p == a_p) {
                        val tw = (message["tw"] as Number).toDouble()
                        if (tw >= MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX) {
                            if (message["imageData"] != null) {
                                regularMessageWithThisImageOrSoundWithURL = message
                                val imageDataString = message["imageData"] as String
                                imageData = Base64.decode(imageDataString, Base64.DEFAULT)
                            } else {
                                if (message["soundData"] != null) {
                                    regularMessageWithThisImageOrSoundWithURL = message
                                    val base64SoundData = message["soundData"] as String
                                    soundData = Base64.decode(base64SoundData, Base64.DEFAULT)
                                } else {
                                    if (message["u"] != null && SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).isThisULocation(url = message["u"] as String)) {
                                        regularMessageWithThisImageOrSoundWithURL = message
                                        failedMessageU = message["u"] as String
                                    } else {
                                        regularMessageWithThisImageOrSoundWithoutURL = message
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (regularMessageData.get()!!["imageData"] != null) {
                regularMessageWithThisImageOrSoundWithURL = regularMessageData.get()!!
                val imageDataString = regularMessageData.get()!!["imageData"] as String
                imageData = Base64.decode(imageDataString, Base64.DEFAULT)
            } else {
                if (regularMessageData.get()!!["soundData"] != null) {
                    regularMessageWithThisImageOrSoundWithURL = regularMessageData.get()!!
                    val base64SoundData = regularMessageData.get()!!["soundData"] as String
                    soundData = Base64.decode(base64SoundData, Base64.DEFAULT)
                } else {
                    if (regularMessageData.get()!!["u"] != null && SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).isThisULocation(url = regularMessageData.get()!!["u"] as String)) {
                        regularMessageWithThisImageOrSoundWithURL = regularMessageData.get()!!
                        failedMessageU = regularMessageData.get()!!["u"] as String
                    } else {
                        regularMessageWithThisImageOrSoundWithoutURL = regularMessageData.get()!!
                    }
                }
            }
        }

        if (regularMessageWithThisImageOrSoundWithURL == null) {
            // No attachment: resend as a plain message
            fragment.deleteFailedToSendMessageWithDictionary(regularMessageData.get()!!, null)

            var failedMessageWithoutImageOrSound = regularMessageData.get()!!.toMutableMap()

            val currentTime = fragment.currentTimeInSecondsRounded

            failedMessageWithoutImageOrSound["t"] = currentTime 
            failedMessageWithoutImageOrSound["tw"] = currentTime + MessagingFragment.SENDING_BEGINNING_INDEX

            fragment.deleteMessageWithDictionary(regularMessageData.get()!!)

            fragment.appendJustSentMessageBeforeUploadingMessages(failedMessageWithoutImageOrSound)

            SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).sendMessageWithDictionary(fragment.sendingToServerDictionary(failedMessageWithoutImageOrSound)!! , fragment.truth_identifier, false , null, fragment.otherPersonName!!, isReceiverAlsoOneOfYourAccounts = fragment.isReceiverAlsoOneOfYourAccounts)

            LoginSingleton.getInstance(fragment.activity as AppCompatActivity).playSendSound()

            fragment.finishReceivingMessageAnimated(true)
        } else {
            fragment.deleteFailedToSendMessageWithDictionary(regularMessageWithThisImageOrSoundWithURL, regularMessageWithThisImageOrSoundWithoutURL)
            val failedMessageWithoutImageOrSound = regularMessageWithThisImageOrSoundWithURL.toMutableMap()

            val currentTime = fragment.currentTimeInSecondsRounded

            failedMessageWithoutImageOrSound["t"] = currentTime + MessagingFragment.UPLOADING_BEGINNING_INDEX
            failedMessageWithoutImageOrSound["tw"] = currentTime + MessagingFragment.UPLOADING_BEGINNING_INDEX

            if (regularMessageData.get()!!["u"] != null && !SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).isThisULocation(url = regularMessageData.get()!!["u"] as String)) {
                failedMessageWithoutImageOrSound["isBeingUploaded"] = true
            }

            fragment.deleteMessageWithDictionary(regularMessageWithThisImageOrSoundWithURL)

            fragment.appendJustSentMessageBeforeSentKnownMessages(failedMessageWithoutImageOrSound)

            var failedMessageWithoutImageOrSound2 : MutableMap<String, Any>? = null

            if (regularMessageWithThisImageOrSoundWithoutURL != null) {
                failedMessageWithoutImageOrSound2 = regularMessageWithThisImageOrSoundWithoutURL.toMutableMap()
                val nextTime = currentTime + 0.01
                failedMessageWithoutImageOrSound2["t"] = nextTime + MessagingFragment.UPLOADING_BEGINNING_INDEX
                failedMessageWithoutImageOrSound2["tw"] = nextTime + MessagingFragment.UPLOADING_BEGINNING_INDEX

                if (regularMessageData.get()!!["u"] != null && !SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).isThisULocation(url = regularMessageData.get()!!["u"] as String)) {
                    failedMessageWithoutImageOrSound2["isBeingUploaded"] = true
                }

                fragment.deleteMessageWithDictionary(regularMessageWithThisImageOrSoundWithoutURL)

                fragment.appendJustSentMessageBeforeSentKnownMessages(failedMessageWithoutImageOrSound2)
            }

            fragment.sortMessages()

            if (!InternetStatus.isConnected(fragment.activity as AppCompatActivity)) {
                fragment.showErrorTitleMessage("Error", "No internet connection", null)
            }

            SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).sendAttachment(imageData, soundData, failedMessageU, fragment.truth_identifier, fragment.sendingToServerDictionary(failedMessageWithoutImageOrSound), fragment.sendingToServerDictionary(failedMessageWithoutImageOrSound2), fragment.otherPersonName!!, fragment.isReceiverAlsoOneOfYourAccounts)

            LoginSingleton.getInstance(fragment.activity as AppCompatActivity).playSendSound()

            fragment.finishReceivingMessageAnimated(true)
        }
    }

    override fun secondBtnPressed() {
        if (hideSecondOption.get() == false) {
            //Try again
            if (previousMessageAttachmentType.get() != null || regularMessageData.get()!!["u"] != null || regularMessageData.get()!!["imageData"] != null || regularMessageData.get()!!["soundData"] != null) {
                if (ContextCompat.checkSelfPermission(fragment.activity as AppCompatActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                        MessagingFragment.REQUEST_DOWNLOADS_PERMISSION)

                    fragment.requestDownloadsPermissionCompletion = {permissionWasGiven ->
                        if (permissionWasGiven) {
                            secondBtnPressed()
                        }
                    }
                    return
                }
            }

            fragment.showingBottomSheet = false
            modalBottomSheet.dismiss()

            if (fragment.room_closed) {
                fragment.showRecipientLeftTheConversationAlertIfNeeded()
                return
            }

            val placeInMiddleOfTextView = !fragment.messageInput.messageInput.hasFocus()

            //present window to ask user if they want to edit their message with the retry
            val activity = fragment.activity as AppCompatActivity
            var mAlertDialog: AlertDialog?
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setTitle("")
            alertDialogBuilder.setMessage("")
            // Set the inflated layout view object to the AlertDialog builder.

            val layoutInflater = (fragment.activity as AppCompatActivity).layoutInflater
            val viewInflated = layoutInflater.inflate(R.layout.alert_dialog_with_composing_textfield_view, null)

            // Set the custom view into the customized alert dialog box.
            alertDialogBuilder.setView(viewInflated)

            val editText = viewInflated.findViewById<View>(R.id.editText) as AppCompatEditText

            editText.hint = "Text Message"




            editText.setText(CryptLib.getInstance().decryptCipherTextWithRandomIV(regularMessageData.get()!!["m"] as String, LoginSingleton.getInstance(fragment.activity as AppCompatActivity).existingThreatMessagesWithTwo(fragment.sender_identifier, fragment.receiver_identifier)))


            alertDialogBuilder.setPositiveButton("Retry") { dialog, which ->
                if (placeInMiddleOfTextView) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(editText.windowToken, 0)
                } else {
                    fragment.messageInput.messageInput.requestFocus()
                }

                // The attachment message (with its data or uploaded location) and the plain message that belongs to it
                var regularMessageWithThisImageOrSoundWithURL: Map<String,Any>? = null
                var regularMessageWithThisImageOrSoundWithoutURL: Map<String,Any>? = null

                var imageData: ByteArray? = null
                var soundData: ByteArray? = null

                var lastKnownU: String? = null

                if (regularMessageData.get()!!["a_p"] != null) {
                    val a_p = (regularMessageData.get()!!["a_p"] as Number).toDouble()

                    for (i in 0 until fragment.messages.count()) {
                        val message = fragment.messages[i]
                        if (message["a_p"] != null) {
                            val m_a_p = (message["a_p"] as Number).toDouble()
                            if (m_a_p == a_p) {
                                val tw = (message["tw"] as Number).toDouble()
                                if (tw >= MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX) {
                                    if (message["imageData"] != null) {
                                        regularMessageWithThisImageOrSoundWithURL = message
                                        val imageDataString = message["imageData"] as String
                                        imageData = Base64.decode(imageDataString, Base64.DEFAULT)
                                    } else if (message["soundData"] != null) {
                                        regularMessageWithThisImageOrSoundWithURL = message
                                        val base64SoundData = message["soundData"] as String
                                        soundData = Base64.decode(base64SoundData, Base64.DEFAULT)
                                    } else {
                                        if (message["u"] != null && SendMessageSingleton.getInstance(activity).isThisULocation(url = message["u"] as String)) {
                                            regularMessageWithThisImageOrSoundWithURL = message
                                            lastKnownU = message["u"] as String
                                        } else {
                                            regularMessageWithThisImageOrSoundWithoutURL = message
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (regularMessageData.get()!!["imageData"] != null) {
                        regularMessageWithThisImageOrSoundWithURL = regularMessageData.get()!!
                        val imageDataString = regularMessageData.get()!!["imageData"] as String
                        imageData = Base64.decode(imageDataString, Base64.DEFAULT)
                    } else if (regularMessageData.get()!!["soundData"] != null) {
                        regularMessageWithThisImageOrSoundWithURL = regularMessageData.get()!!
                        val base64SoundData = regularMessageData.get()!!["soundData"] as String
                        soundData = Base64.decode(base64SoundData, Base64.DEFAULT)
                    } else {
                        if (regularMessageData.get()!!["u"] != null && SendMessageSingleton.getInstance(activity).isThisULocation(url = regularMessageData.get()!!["u"] as String)) {
                            regularMessageWithThisImageOrSoundWithURL = regularMessageData.get()!!
                            lastKnownU = regularMessageData.get()!!["u"] as String
                        } else {
                            regularMessageWithThisImageOrSoundWithoutURL = regularMessageData.get()!!
                        }
                    }
                }

                if (regularMessageWithThisImageOrSoundWithURL == null) {
                    fragment.deleteFailedToSendMessageWithDictionary(regularMessageData.get()!!, null)
                    var failedMessageWithoutImageOrSound = regularMessageData.get()!!.toMutableMap()
                    val currentTime = fragment.currentTimeInSecondsRounded
                    failedMessageWithoutImageOrSound["t"] = MessagingFragment.UPLOADING_BEGINNING_INDEX + currentTime
                    failedMessageWithoutImageOrSound["tw"] = currentTime + MessagingFragment.SENDING_BEGINNING_INDEX

                    val encryptedText = CryptLib.getInstance().encryptPlainTextWithRandomIV(editText.text.toString(), LoginSingleton.getInstance(activity).existingThreatMessagesWithTwo(fragment.sender_identifier, fragment.receiver_identifier)) //Encrypt message
                    failedMessageWithoutImageOrSound["m"] = encryptedText //Set new text


                    fragment.deleteMessageWithDictionary(regularMessageData.get()!!)

                    fragment.appendJustSentMessageBeforeUploadingMessages(failedMessageWithoutImageOrSound)

                    fragment.sortMessages()

                    SendMessageSingleton.getInstance(activity).sendMessageWithDictionary(fragment.sendingToServerDictionary(failedMessageWithoutImageOrSound)!!, fragment.truth_identifier, false, null, fragment.otherPersonName!!, isReceiverAlsoOneOfYourAccounts = fragment.isReceiverAlsoOneOfYourAccounts)

                    LoginSingleton.getInstance(activity).playSendSound()

                    fragment.finishReceivingMessageAnimated(true)
                } else {
                    fragment.deleteFailedToSendMessageWithDictionary(regularMessageWithThisImageOrSoundWithURL, regularMessageWithThisImageOrSoundWithoutURL)
                    var failedMessageWithoutImageOrSound = regularMessageWithThisImageOrSoundWithURL.toMutableMap()
                    val resendTime = fragment.currentTimeInSecondsRounded + 0.01
                    failedMessageWithoutImageOrSound["t"] = resendTime + MessagingFragment.UPLOADING_BEGINNING_INDEX
                    failedMessageWithoutImageOrSound["tw"] = resendTime + MessagingFragment.UPLOADING_BEGINNING_INDEX

                    if (regularMessageData.get()!!["u"] != null && !SendMessageSingleton.getInstance(activity).isThisULocation(url = regularMessageData.get()!!["u"] as String)) {
                        failedMessageWithoutImageOrSound["isBeingUploaded"] = true
                    }

                    fragment.deleteMessageWithDictionary(regularMessageWithThisImageOrSoundWithURL)

                    fragment.appendJustSentMessageBeforeSentKnownMessages(failedMessageWithoutImageOrSound)

                    var failedMessageWithoutImageOrSound2: MutableMap<String, Any>? = null

                    if (regularMessageWithThisImageOrSoundWithoutURL != null) {
                        failedMessageWithoutImageOrSound2 = regularMessageWithThisImageOrSoundWithoutURL.toMutableMap()

                        failedMessageWithoutImageOrSound2["t"] = resendTime + 0.01 + MessagingFragment.UPLOADING_BEGINNING_INDEX
                        failedMessageWithoutImageOrSound2["tw"] = resendTime + 0.01 + MessagingFragment.UPLOADING_BEGINNING_INDEX

                        if (regularMessageData.get()!!["u"] != null && !SendMessageSingleton.getInstance(activity).isThisULocation(url = regularMessageData.get()!!["u"] as String)) {
                            failedMessageWithoutImageOrSound2["isBeingUploaded"] = true
                        }

                        val encryptedText = CryptLib.getInstance().encryptPlainTextWithRandomIV(editText.text.toString(), LoginSingleton.getInstance(activity).existingThreatMessagesWithTwo(fragment.sender_identifier, fragment.receiver_identifier)) //Encrypt message
                        failedMessageWithoutImageOrSound2["m"] = encryptedText //Set new text

                        fragment.deleteMessageWithDictionary(regularMessageWithThisImageOrSoundWithoutURL)

                        fragment.appendJustSentMessageBeforeSentKnownMessages(failedMessageWithoutImageOrSound2)
                    }

                    fragment.sortMessages()

                    if (!InternetStatus.isConnected(activity)) {
                        fragment.showErrorTitleMessage("Error", "No internet connection", null)
                    }

                    SendMessageSingleton.getInstance(activity).sendAttachment(imageData, soundData, lastKnownU, fragment.truth_identifier, fragment.sendingToServerDictionary(failedMessageWithoutImageOrSound), fragment.sendingToServerDictionary(failedMessageWithoutImageOrSound2), fragment.otherPersonName!!, fragment.isReceiverAlsoOneOfYourAccounts)

                    LoginSingleton.getInstance(activity).playSendSound()

                    fragment.finishReceivingMessageAnimated(true)
                }
            }

            alertDialogBuilder.setNegativeButton(R.string.cancel) { dialog, which ->
                if (placeInMiddleOfTextView) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(editText.windowToken, 0)
                }
            }

            mAlertDialog = alertDialogBuilder.create()
            mAlertDialog.setCancelable(false)
            mAlertDialog.setCanceledOnTouchOutside(false)
            editText.requestFocus()
            mAlertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

            mAlertDialog.show()

            mAlertDialog.setOnShowListener { editText.requestFocus() }
        }
    }

    override fun thirdBtnPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false

        if (regularMessageData.get()!!["a_p"] != null) {
            val a_p = (regularMessageData.get()!!["a_p"] as Number).toDouble()

            for (i in 0 until fragment.failedToSendMessages.count()) {
                val message = fragment.failedToSendMessages[i]
                if (message["a_p"] != null) {
                    val m_a_p = (message["a_p"] as Number).toDouble()
                    if (m_a_p == a_p) {
                        val tw = (message["tw"] as Number).toDouble()
                        if (tw >= MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX) {
                            var mutableMessage = message.toMutableMap()
                            mutableMessage.remove("a_p")

                            fragment.failedToSendMessages[i] = mutableMessage
                        }
                    }
                }
            }
        }

        fragment.deleteFailedToSendMessageWithDictionary(regularMessageData.get()!!, null)

        if (regularMessageData.get()!!["a_p"] != null) {
            val a_p = (regularMessageData.get()!!["a_p"] as Number).toDouble()

            for (i in 0 until fragment.messages.count()) {
                val message = fragment.messages[i]
                if (message["a_p"] != null) {
                    val m_a_p = (message["a_p"] as Number).toDouble()
                    if (m_a_p == a_p) {
                        val tw = (message["tw"] as Number).toDouble()
                        if (tw >= MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX) {
                            var mutableMessage = message.toMutableMap()
                            mutableMessage.remove("a_p")

                            fragment.messages[i] = mutableMessage
                        }
                    }
                }
            }
        }

        (fragment.messagesAdapter as MessagesListAdapter<IMessage>).messageDeletedPositionAdjustHeightsCalculation(message as IMessage)

        fragment.deleteMessageWithDictionary(regularMessageData.get()!!)

        fragment.reloadRecyclerView()
    }

    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false
    }
}
