/*
 * Sends chat messages and file attachments through a Firebase callable function and Firebase
 * Storage, and tracks the messages in flight for each contact identifier, both in memory and under
 * "sendingMessages" in that contact's SharedPreferences. A send registers the message, posts it,
 * and removes the registration when the call completes. The result then goes to whichever
 * MessagingFragment shows that identifier; when none does, failures are appended to
 * "failedToSendMessages" and a dialog is shown. Attachments first upload their bytes, are
 * re-registered with a fresh "t", get the shortened download URL in "u", are sent as an ordinary
 * message, and are cached as local files named from the full download URL. The per-identifier
 * SharedPreferences and messageListFragment must be set on the instance before sending, and the
 * fragments should be set when a conversation is open.
 */
package com.evdato.singletons

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.common.reflect.TypeToken
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.google.gson.Gson
import com.evdato.MessageListFragment
import com.evdato.MessagingFragment
import com.evdato.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URLEncoder

/**
 * The constructor is private, so the instance is created through the companion object at the end
 * of the class, which receives a Context.
 */
class SendMessageSingleton private constructor(context: Context) {
    /**
     * Its activity supplies the Context for dialogs, local file paths, the connectivity check and
     * FileProvider URIs, so it must be assigned before any upload, failure dialog or failed-send
     * cleanup runs; reading it unset throws.
     */
    lateinit var messageListFragment: MessageListFragment
    lateinit var functions: FirebaseFunctions
    /**
     * Prefix that subUrlGivenFullURL removes and fullUrlGivenSubURL prepends; a URL that does not
     * contain it comes back unchanged from the stripping helpers.
     */
    val STORAGE_BASE_URL: String = "https://firebasestorage.googleapis.com/v0/b/messaging-app.example/o/"
    lateinit var gson: Gson
    /**
     * Root reference created in init; attachment paths are children of it, so the relative path
     * used for the upload also locates the object for deletion after a failed send.
     */
    lateinit var storage: StorageReference
    /**
     * For each contact identifier, the messages being sent, keyed by message identifier; each
     * update builds a new inner map from the old one and stores it back, mirroring the persisted
     * "sendingMessages" entry.
     */
    val sendingMessagesByTruthIdentifiers = mutableMapOf<String, MutableMap<String, Map<String, Any>>>()
    /**
     * Keyed by contact identifier; the send and finish paths read each entry with !!, so the
     * preferences for an identifier must be registered before any message for it is sent.
     */
    var sharedPreferences: MutableMap<String, SharedPreferences> = mutableMapOf<String, SharedPreferences>()
    var notificationIds = mutableMapOf<String, MutableMap<Int, Double>>()
    /**
     * Conversations on screen: a result goes to messagingFragment when its truth_identifier
     * matches, otherwise to secondLayerMessagingFragment; when neither matches, a failure is
     * stored and reported through a dialog.
     */
    var messagingFragment: MessagingFragment?=null
    var secondLayerMessagingFragment: MessagingFragment?=null

    /**
     * Starts the delete without attaching a listener, so its outcome is not observed.
     */
    fun deleteImageRef(attachmentStorageRef: StorageReference) {
        attachmentStorageRef.delete()
    }

    /**
     * True only when splitting on commas gives exactly two parts: "12.5,3.4" and "a," give true,
     * while "a,b,c" and text without a comma give false. displayErrorMessage uses this to label a
     * URL as a location.
     */
    fun isThisULocation(url: String): Boolean {
        val urlSplitOnComma = url.split(",").count()
        if (urlSplitOnComma == 2) {
            return true
        } else {
            return false
        }
    }

    /**
     * Builds "<t>_<r or s>_<first 20 characters of m>". "t" goes through Double.toString and
     * BigDecimal.toPlainString, so no exponent appears: 1.5E9 becomes "1500000000" and 12.5 stays
     * "12.5". With "s" true and "m" "Hello there, how are you", the result is "12.5_s_Hello there,
     * how are". All three keys must be present with these types, or the casts throw. Messages that
     * share t, s and their first 20 characters get the same key.
     */
    fun messageIdentifierGivenMessageDictionary(messageDictionary: Map<String, Any>): String {
        var messageIdentifierForThisMessage = BigDecimal((messageDictionary["t"] as Number).toDouble().toString()).toPlainString() + "_" + (if(!(messageDictionary["s"] as Boolean)) "r" else "s") + "_" + (messageDictionary["m"] as String).take(20)
        return messageIdentifierForThisMessage
    }


    /**
     * Registers one message, or a pair, as being sent for truth_identifier. When no identifier is
     * passed, one is computed from the dictionary. secondMessageIdentifierForThisMessage must be
     * non-null whenever secondDictionary is. An entry that already has the same identifier is
     * overwritten, not duplicated.
     */
    fun sendingMessageInitialSetUpWithDictionary(dictionary: Map<String, Any>, truth_identifier: String, messageIdentifierForThisMessageParam: String?, secondDictionary: Map<String, Any>?, secondMessageIdentifierForThisMessage: String?) {
        var messageIdentifierForThisMessage: String
        if (messageIdentifierForThisMessageParam == null) {
            messageIdentifierForThisMessage = messageIdentifierGivenMessageDictionary(dictionary)
        } else {
            messageIdentifierForThisMessage = messageIdentifierForThisMessageParam as String
        }
        // A copy, so the stored map is replaced rather than edited in place.
        var currentMessagesSendingThisTime: MutableMap<String, Map<String, Any>> = if (sendingMessagesByTruthIdentifiers[truth_identifier] != null) {
            sendingMessagesByTruthIdentifiers[truth_identifier]!!.toMutableMap()
        } else {
            mutableMapOf<String, Map<String, Any>>()
        }
        // With nothing stored yet, the default is the empty string, which Gson parses to null; the
        // null check below turns that into an empty map.
        val sendingMessagesSerialized = sharedPreferences[truth_identifier]!!.getString("sendingMessages", "")!!
        var sendingMessages: MutableMap<String, Map<String, Any>>? = gson.fromJson(sendingMessagesSerialized, object : TypeToken<MutableMap<String, Map<String, Any>>>() {}.type)
        if (sendingMessages == null) {
            sendingMessages = mutableMapOf<String, Map<String, Any>>()
        }
        sendingMessages[messageIdentifierForThisMessage] = dictionary
        currentMessagesSendingThisTime[messageIdentifierForThisMessage] = dictionary
        if(secondDictionary!=null)
        {
            sendingMessages[secondMessageIdentifierForThisMessage!!] = secondDictionary
            currentMessagesSendingThisTime[secondMessageIdentifierForThisMessage!!] = secondDictionary
        }
        val editor = sharedPreferences[truth_identifier]!!.edit()
        editor.putString("sendingMessages", gson.toJson(sendingMessages))
        // commit writes synchronously, so the registration is on disk before this method returns
        // and before the caller starts the network call.
        editor.commit()
        sendingMessagesByTruthIdentifiers[truth_identifier] = currentMessagesSendingThisTime
    }

    /**
     * Reverses sendingMessageInitialSetUpWithDictionary for one or two identifiers. Removing an
     * identifier that is not present changes nothing, but the in-memory map for truth_identifier
     * must already exist, because it is read with !!.
     */
    fun finishSendingMessageWithMessageIdentifier(messageIdentifier: String, truth_identifier: String, secondMessageIdentifier: String?) {
        val sendingMessagesSerialized = sharedPreferences[truth_identifier]!!.getString("sendingMessages", "")!!
        var sendingMessages: MutableMap<String, Map<String, Any>>? = gson.fromJson(sendingMessagesSerialized, object : TypeToken<MutableMap<String, Map<String, Any>>>() {}.type)
        if (sendingMessages == null) {
            sendingMessages = mutableMapOf<String, Map<String, Any>>()
        }
        sendingMessages.remove(messageIdentifier)
        if(secondMessageIdentifier!=null)
        {
            sendingMessages.remove(secondMessageIdentifier)
        }
        var editor = sharedPreferences[truth_identifier]!!.edit()
        editor.putString("sendingMessages", gson.toJson(sendingMessages))
        editor.commit()
        var currentMessagesSendingThisTime: MutableMap<String, Map<String, Any>> = sendingMessagesByTruthIdentifiers[truth_identifier]!!.toMutableMap()
        currentMessagesSendingThisTime.remove(messageIdentifier)
        if(secondMessageIdentifier!=null)
        {
            currentMessagesSendingThisTime.remove(secondMessageIdentifier)
        }
        sendingMessagesByTruthIdentifiers[truth_identifier] = currentMessagesSendingThisTime
    }

    /**
     * Posts one message to the "sendMessage" callable, optionally with a second message folded
     * into it, and routes the outcome. ignoreMarkingItAsSend is true when the caller has already
     * registered the message, as sendAttachment does, so the registration is not written twice.
     */
    fun sendMessageWithDictionary(dictionary: Map<String, Any>, truth_identifier: String, ignoreMarkingItAsSend: Boolean, secondaryDictionary: Map<String, Any>?, theOtherPersonName: String, isReceiverAlsoOneOfYourAccounts: Boolean) {
        // Computed before any key is stripped or added; the identifier uses only "t", "s" and "m",
        // so it matches the one used at registration.
        var messageIdentifierForThisMessage = messageIdentifierGivenMessageDictionary(dictionary)
        if (!ignoreMarkingItAsSend) {
            sendingMessageInitialSetUpWithDictionary(dictionary, truth_identifier, messageIdentifierForThisMessage, null, null)
        }
        var dictionaryToSend = dictionary.toMutableMap()
        // Upload keys are dropped only when an attachment path is present; the original dictionary
        // keeps them for the failure handling in the callback.
        if (dictionary["attachmentStorageRefPath"] != null) {
            dictionaryToSend.remove("attachmentStorageRefPath")
            dictionaryToSend.remove("imageData")
            dictionaryToSend.remove("isBeingUploaded")
        }
        if (dictionary["soundData"] != null) {
            dictionaryToSend.remove("soundData")
        }
        if(secondaryDictionary!=null)
        {
            dictionaryToSend["secondaryM"] = (secondaryDictionary["m"] as String)
            dictionaryToSend["secondaryT"] = (secondaryDictionary["t"] as Number)
            dictionaryToSend["secondaryS"] = (secondaryDictionary["s"] as Boolean)
            dictionaryToSend["secondaryA_p"] = (secondaryDictionary["a_p"] as Number)
        }
        if (isReceiverAlsoOneOfYourAccounts) {
            dictionaryToSend["selfSending"] = true
        }
        // continueWith runs the callback whether the call succeeded or failed, so the callback
        // checks task.isSuccessful itself.
        functions.getHttpsCallable("sendMessage").call(dictionaryToSend).continueWith(object : Continuation<HttpsCallableResult, Unit> {
            override fun then(task: Task<HttpsCallableResult>) {
                var responseData: Map<String, Any> ?= null
                var secondMessageIdentifierForThisMessage: String ?= null
                if(secondaryDictionary!=null)
                {
                    secondMessageIdentifierForThisMessage = messageIdentifierGivenMessageDictionary(secondaryDictionary)
                }
                // Unregisters before looking at the result, so both success and failure leave
                // "sendingMessages" without these identifiers.
                finishSendingMessageWithMessageIdentifier(messageIdentifierForThisMessage, truth_identifier, secondMessageIdentifierForThisMessage)

                if (!task.isSuccessful) {
                    if (dictionary["attachmentStorageRefPath"] != null) {
                        // The message failed to send, so delete its uploaded attachment.
                        val attachmentStorageRef = storage.child(dictionary["attachmentStorageRefPath"] as String)
                        attachmentStorageRef.delete()
                    }
                    if (dictionary["u"] != null) {
                        // The local copy was saved under the full download URL; the message carries its sub-URL
                        val fullURL = fullUrlGivenSubURL(dictionary["u"] as String, truth_identifier)
                        // Both the image path and the sound path are deleted, because "u" alone
                        // does not show which kind was cached; a file that does not exist is
                        // simply not deleted.
                        val imagePath = imageFileLocalPathGivenDownloadURL(fullURL, messageListFragment.getActivity() as AppCompatActivity)
                        File(imagePath).delete()
                        val soundPath = soundFileLocalPathGivenDownloadURL(fullURL, messageListFragment.getActivity() as AppCompatActivity)
                        File(soundPath).delete()
                    }
                }
                // One editor serves both branches below and is committed on each exit path.
                val editor = sharedPreferences[truth_identifier]!!.edit()
                // No open conversation shows this contact: keep failed messages and tell the user
                if(!(messagingFragment?.truth_identifier==truth_identifier||
                    secondLayerMessagingFragment?.truth_identifier==truth_identifier))
                {
                    if (!task.isSuccessful) {
                        // Store the failed message(s) in failedToSendMessages for this contact
                        val failedToSendSerialized = sharedPreferences[truth_identifier]!!.getString("failedToSendMessages", "")!!
                        // The stored list is read, extended and written back whole; an empty or
                        // absent entry gives a new list.
                        val failedToSendMessages: MutableList<Map<String, Any>> = gson.fromJson(failedToSendSerialized, object : TypeToken<List<Map<String, Any>>>() {}.type) ?: mutableListOf()

                        var failedToSendMessage = dictionary.toMutableMap()
                        var failedToSendImageURL: String ?= null
                        // The "u" value is set aside only to choose the dialog label, and it is
                        // removed from the stored copy.
                        if (dictionary["u"] != null && dictionary["u"] as String != "") {
                            failedToSendImageURL = (dictionary["u"] as String)
                            failedToSendMessage.remove("u")
                        }
                        val originalFailedTsToSend = (dictionary["t"] as Number).toDouble()
                        // "t" and "tw" both become the original "t" plus
                        // FAILED_TO_SEND_BEGINNING_INDEX; for example, a "t" of 100.0 becomes
                        // 100.0 plus that offset in both keys. The second message gets the same
                        // treatment.
                        failedToSendMessage["t"] = originalFailedTsToSend + MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX
                        failedToSendMessage["tw"] = originalFailedTsToSend + MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX
                        failedToSendMessages.add(failedToSendMessage)

                        if(secondaryDictionary!=null)
                        {
                            var secondFailedToSendMessage = secondaryDictionary.toMutableMap()
                            val secondOriginalFailedTsToSend = (secondaryDictionary["t"] as Number).toDouble()
                            secondFailedToSendMessage["t"] = secondOriginalFailedTsToSend + MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX
                            secondFailedToSendMessage["tw"] = secondOriginalFailedTsToSend + MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX
                            failedToSendMessages.add(secondFailedToSendMessage)
                        }
                        editor.putString("failedToSendMessages", gson.toJson(failedToSendMessages))
                        displayErrorMessage(failedToSendImageURL, dictionary["m"] as String, theOtherPersonName)
                    }
                    editor.commit()
                    // Returning here skips the fragment notification below.
                    return
                }

                // responseData stays null on failure; on success, the callable's data is cast to a
                // map.
                if (task.exception == null) {
                    responseData = task.result!!.data as Map<String, Any>
                }
                // When both fragments show this identifier, only messagingFragment is notified. A
                // pair is reported one message at a time with false as the last argument; a single
                // message is reported with true.
                if(messagingFragment?.truth_identifier==truth_identifier)
                {
                    if(secondaryDictionary!=null)
                    {
                        messagingFragment!!.messageFinishedSendingWithMessage(dictionary, task.exception, responseData, false)
                        messagingFragment!!.messageFinishedSendingWithMessage(secondaryDictionary, task.exception, responseData, false)
                    }
                    else
                    {
                        messagingFragment!!.messageFinishedSendingWithMessage(dictionary, task.exception, responseData, true)
                    }
                }
                else if(secondLayerMessagingFragment?.truth_identifier==truth_identifier)
                {
                    if(secondaryDictionary!=null)
                    {
                        secondLayerMessagingFragment!!.messageFinishedSendingWithMessage(dictionary, task.exception, responseData, false)
                        secondLayerMessagingFragment!!.messageFinishedSendingWithMessage(secondaryDictionary, task.exception, responseData, false)
                    }
                    else
                    {
                        secondLayerMessagingFragment!!.messageFinishedSendingWithMessage(dictionary, task.exception, responseData, true)
                    }
                }
                editor.commit()
            }

        })
    }

    /**
     * Shows a non-cancelable dialog that names the contact and quotes the message, with a label
     * chosen from failedUrl. ".jpeg", ".jpg" or ".png" anywhere in it, in any case, gives
     * "[Image]"; ".m4a" gives "[Audio]"; exactly one comma gives "[Location]"; a null URL gives no
     * label. For example, "x.png" with "hi" shows "[Image] hi" in quotes, and null with "hi" shows
     * " hi" with a leading space.
     */
    fun displayErrorMessage(failedUrl: String?, message: String, theOtherPersonName: String) {
        var imageOrArchive = ""
        if (failedUrl != null) {
            if (failedUrl.contains(".jpeg", ignoreCase = true)||
                    failedUrl.contains(".jpg", ignoreCase = true)||
                    failedUrl.contains(".png", ignoreCase = true)            )
            {
                imageOrArchive = "[Image]"
            }
            else if(failedUrl.contains(".m4a", ignoreCase = true))
            {
                imageOrArchive = "[Audio]"
            }
            else if(isThisULocation(failedUrl))
            {
                imageOrArchive = "[Location]"
            }
            else
            {
                // A non-null URL that matches none of the checks shows no dialog at all.
                return
            }
        }
        val theMessageToSendAboutString = "\"" + imageOrArchive + " " + message + "\""
        val activity = messageListFragment.getActivity() as AppCompatActivity
        val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
        alert.setTitle("Failed to send this message to $theOtherPersonName:")
        alert.setMessage(theMessageToSendAboutString)
        alert.setNegativeButton("OK") { dialog, whichButton ->
        }
        val dialog: AlertDialog = alert.create()
        // With both settings off, the dialog closes only through its OK button.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
        // AlertDialog creates its buttons when it is shown, so the tint can be applied only after
        // show().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(messageListFragment.getActivity() as AppCompatActivity, R.color.tintColor)
        )
    }


    /**
     * Uploads the image bytes, or the sound bytes when image is null, and reports once through
     * completionHandler: the download URL and uploaded size on success, or (null, 0) after an
     * error dialog. When the connectivity check fails, it reports (null, 0) at once. With no bytes
     * or no reference, nothing is uploaded and completionHandler is not called.
     */
    fun uploadImage(image: ByteArray?, soundData: ByteArray?, attachmentStorageRef: StorageReference?, truthIdentifier: String, completionHandler: (url: String?, fileMemorySize: Long)->Unit) {
        var imageToUpload = image
        if (imageToUpload == null) {
            imageToUpload = soundData
        }

        if (!InternetStatus.isConnected(messageListFragment.getActivity() as AppCompatActivity)) {
            return completionHandler(null, 0)
        }
        if (imageToUpload != null && attachmentStorageRef != null) {
            // putBytes returns an upload task; exactly one of the failure and success listeners
            // below runs.
            var uploadTask = attachmentStorageRef.putBytes(imageToUpload)
            uploadTask.addOnFailureListener { exception ->
                val alert: AlertDialog.Builder = AlertDialog.Builder(messageListFragment.getActivity() as AppCompatActivity)
                alert.setTitle("Error")
                alert.setMessage(exception.toString())
                alert.setNegativeButton("OK") { dialog, whichButton ->
                }
                val dialog: AlertDialog = alert.create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                dialog.show()
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ContextCompat.getColor(messageListFragment.getActivity() as AppCompatActivity, R.color.tintColor)
                )

                completionHandler(null, 0)
            }.addOnSuccessListener { taskSnapshot ->
                var fileMemorySize = taskSnapshot.metadata!!.sizeBytes
                var retrievingDownloadUrlTask = attachmentStorageRef!!.downloadUrl
                retrievingDownloadUrlTask.addOnCompleteListener { task ->
                    if (task.isSuccessful()) {
                        completionHandler(task.result.toString(), fileMemorySize)
                    } else {
                            val alert: AlertDialog.Builder = AlertDialog.Builder(messageListFragment.getActivity() as AppCompatActivity)
                            alert.setTitle("Error")
                            alert.setMessage(task.exception.toString())
                            alert.setNegativeButton("OK") { dialog, whichButton ->
                            }
                            val dialog: AlertDialog = alert.create()
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setCancelable(false)
                            dialog.show()
                            var btn: Button  = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            btn.setTextColor(
                                    ContextCompat.getColor(messageListFragment.getActivity() as AppCompatActivity, R.color.tintColor)
                            );
                            // The object was uploaded but no URL can be obtained for it, so it is
                            // removed before failure is reported.
                            attachmentStorageRef.delete()
                            completionHandler(null, 0)
                        }
                    }
                }
            }
    }

    /**
     * Sends an attachment with an optional accompanying textMessage. A location is not uploaded:
     * its message is sent directly, with the text as the secondary part. Otherwise, image or
     * soundData must be non-null, because the storage path comes from one of them and is read with
     * !!.
     */
    fun sendAttachment(image: ByteArray?, soundData: ByteArray?, location: String?, truth_identifier: String, attachmentMessageParam: Map<String, Any>?, textMessage: Map<String, Any>?, theOtherPersonName: String, isReceiverAlsoOneOfYourAccounts: Boolean) {
        if (location != null) {
            sendMessageWithDictionary(attachmentMessageParam!!, truth_identifier, false, textMessage, theOtherPersonName, isReceiverAlsoOneOfYourAccounts)
            return
        }
        var attachmentStorageRefPath: String?
        if (image != null) {
            var isOurMessage = (attachmentMessageParam!!["s"] as Boolean)
            // The path is the identifier, "/i/" or "/a/", "s" or "r" from the "s" key, whole
            // seconds, then the extension; for example, "abc" with "s" true at 1234567 ms gives
            // "abc/i/s1234.jpeg".
            attachmentStorageRefPath = truth_identifier + "/i/" + (if (isOurMessage) "s" else "r") + (System.currentTimeMillis() / 1000).toString() + ".jpeg"
        } else if (soundData != null) {
            var isOurMessage = (attachmentMessageParam!!["s"] as Boolean)
            attachmentStorageRefPath = truth_identifier + "/a/" + (if (isOurMessage) "s" else "r") + (System.currentTimeMillis() / 1000).toString() + ".m4a"
        }
        else
        {
            attachmentStorageRefPath = null
        }

        val attachmentStorageRef = storage.child(attachmentStorageRefPath!!)
        var attachmentMessage = attachmentMessageParam!!.toMutableMap()

        // Kept in the registered copy so that a failed send in sendMessageWithDictionary can
        // delete the uploaded object at this path.
        attachmentMessage["attachmentStorageRefPath"] = attachmentStorageRefPath!!

        val messageIdentifierForThisMessage = messageIdentifierGivenMessageDictionary(attachmentMessage)
        var secondMessageIdentifierForThisMessage: String? = null
        if(textMessage!=null)
        {
            secondMessageIdentifierForThisMessage = messageIdentifierGivenMessageDictionary(textMessage)
        }
        // Registers both messages before the upload, so they are tracked while the bytes are in
        // flight.
        sendingMessageInitialSetUpWithDictionary(attachmentMessage, truth_identifier, messageIdentifierForThisMessage, textMessage, secondMessageIdentifierForThisMessage)

        uploadImage(image, soundData, attachmentStorageRef, truth_identifier) {url, fileMemorySize ->
            var error = if (url == null||!(url!!.length > 0)) Exception() else null

            // On failure, the pre-upload registration is removed and the uploaded object is
            // deleted.
            if (error != null) {
                finishSendingMessageWithMessageIdentifier(messageIdentifierForThisMessage, truth_identifier, secondMessageIdentifierForThisMessage)
                attachmentStorageRef.delete()
            }
            // No open conversation shows this contact: keep failed messages and tell the user
            if(!(messagingFragment?.truth_identifier==truth_identifier||
                secondLayerMessagingFragment?.truth_identifier==truth_identifier))
            {
                if (error != null) {
                    var failedToSendSerialized = sharedPreferences[truth_identifier]!!.getString("failedToSendMessages", "")!!
                    var failedToSendMessages: MutableList<Map<String, Any>> = gson.fromJson(failedToSendSerialized, object : TypeToken<MutableList<Map<String, Any>>>() {}.type) ?: mutableListOf()
                    var failedToSendMessage = attachmentMessage.toMutableMap()
                    var originalFailedTsToSend = (failedToSendMessage["t"] as Number).toDouble()
                    // Removes UPLOADING_BEGINNING_INDEX when "t" is above it, then adds
                    // FAILED_TO_SEND_BEGINNING_INDEX, so a message that carried the uploading
                    // offset once is stored with the failed offset in its place.
                    if (originalFailedTsToSend > MessagingFragment.UPLOADING_BEGINNING_INDEX) {
                        originalFailedTsToSend -= MessagingFragment.UPLOADING_BEGINNING_INDEX
                    }
                    failedToSendMessage["t"] = originalFailedTsToSend + MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX
                    failedToSendMessage["tw"] = originalFailedTsToSend + MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX
                    failedToSendMessage["isBeingUploaded"] = false
                    failedToSendMessages.add(failedToSendMessage)
                    if (textMessage != null) {
                        var failedToSendText = textMessage.toMutableMap()
                        var originalFailedTsToSend = (failedToSendText["t"] as Number).toDouble()
                        if (originalFailedTsToSend > MessagingFragment.UPLOADING_BEGINNING_INDEX) {
                            originalFailedTsToSend -= MessagingFragment.UPLOADING_BEGINNING_INDEX
                        }
                        failedToSendText["t"] = originalFailedTsToSend + MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX
                        failedToSendText["tw"] = originalFailedTsToSend + MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX
                        failedToSendText["isBeingUploaded"] = false
                        failedToSendMessages.add(failedToSendText)
                    }

                    val editor = sharedPreferences[truth_identifier]!!.edit()
                    editor.putString("failedToSendMessages", gson.toJson(failedToSendMessages))
                    editor.commit()
                    var failedToSendImageURL: String?
                    if (image != null) {
                        failedToSendImageURL = ".jpeg"
                    } else if (soundData != null) {
                        failedToSendImageURL = ".m4a"
                    } else {
                        failedToSendImageURL = "location,url"
                    }
                    var theSendingMessageStringForUser = ""
                    if(textMessage!=null)
                    {
                        theSendingMessageStringForUser = textMessage["m"] as String
                    }
                    displayErrorMessage(failedToSendImageURL, theSendingMessageStringForUser, theOtherPersonName)
                }
            }

            // Rounds the current time in seconds to two decimals: 1234567 ms gives 1234.567, then
            // 123456.7 rounds to 123457, giving 1234.57. The text message gets 1234.58, which
            // places it after the attachment, and both "tw" values add SENDING_BEGINNING_INDEX.
            val roundedCurrentTimestamp = Math.round(System.currentTimeMillis() / 1000.0 * 100) / 100.0
            // On failure, both display copies are null and are passed to the fragment that way,
            // alongside the originals.
            var showAttachmentMessage = if (error == null) attachmentMessage.toMutableMap() else null
            var showTextMessage = if (error == null && textMessage != null) textMessage.toMutableMap() else null

            if (showAttachmentMessage != null) {
                showAttachmentMessage["isBeingUploaded"] = false
                showAttachmentMessage["t"] = roundedCurrentTimestamp
                showAttachmentMessage["tw"] = roundedCurrentTimestamp + MessagingFragment.SENDING_BEGINNING_INDEX
            }
            if (showTextMessage != null) {
                showTextMessage["isBeingUploaded"] = false
                showTextMessage["t"] = roundedCurrentTimestamp + 0.01
                showTextMessage["tw"] = (roundedCurrentTimestamp + 0.01) + MessagingFragment.SENDING_BEGINNING_INDEX
            }
            // Only the first matching fragment is notified. On success, the send below runs
            // whether or not a fragment matched.
            if(messagingFragment?.truth_identifier==truth_identifier)
            {
                messagingFragment!!.finishedUploadingAttachmentSuccessfullyOrNot(error==null,
                    attachmentMessage, textMessage, showAttachmentMessage, showTextMessage)
            }
            else if(secondLayerMessagingFragment?.truth_identifier==truth_identifier)
            {
                secondLayerMessagingFragment!!.finishedUploadingAttachmentSuccessfullyOrNot(error==null,
                    attachmentMessage, textMessage, showAttachmentMessage, showTextMessage)
            }
            if (error == null) {
                // Recomputed from the unchanged originals, so these equal the identifiers
                // registered before the upload.
                val messageIdentifierForThisMessage = messageIdentifierGivenMessageDictionary(attachmentMessage)
                var secondMessageIdentifierForThisMessage: String? = null
                if(textMessage!=null)
                {
                    secondMessageIdentifierForThisMessage = messageIdentifierGivenMessageDictionary(textMessage)
                }
                finishSendingMessageWithMessageIdentifier(messageIdentifierForThisMessage, truth_identifier, secondMessageIdentifierForThisMessage)
                // The messages are re-registered under identifiers built from the new "t", which
                // is why the old entries are removed first. "u" and "total_file_memory" are set
                // afterwards and are not part of the identifier, so the one computed in
                // sendMessageWithDictionary still matches this registration.
                sendingMessageInitialSetUpWithDictionary(showAttachmentMessage!!, truth_identifier, messageIdentifierGivenMessageDictionary(showAttachmentMessage), showTextMessage, if (showTextMessage != null)
                    { messageIdentifierGivenMessageDictionary(showTextMessage) } else { null })

                // Stores the URL without the base and contact prefix; the failure path in
                // sendMessageWithDictionary rebuilds the full URL with fullUrlGivenSubURL to find
                // the cached files.
                showAttachmentMessage["u"] = subUrlGivenFullURL(url!!, truth_identifier)

                showAttachmentMessage["total_file_memory"] = fileMemorySize

                // true skips registration, because it was done just above.
                sendMessageWithDictionary(showAttachmentMessage, truth_identifier, true, showTextMessage, theOtherPersonName, isReceiverAlsoOneOfYourAccounts)

                // Caches the uploaded bytes under a name derived from the full download URL, the
                // same path that is later rebuilt from "u".
                if(image!=null)
                {
                    var imagePath = imageFileLocalPathGivenDownloadURL(url, messageListFragment.getActivity() as AppCompatActivity)
                    val localImageFile = File(imagePath)
                    if (!localImageFile.exists()) {
                        localImageFile.createNewFile()
                    }
                    val fos = FileOutputStream(localImageFile)
                    try {
                        fos.write(image)
                    }
                    finally {
                        fos.close()
                    }
                }
                if(soundData!=null)
                {
                    var soundPath = soundFileLocalPathGivenDownloadURL(url, messageListFragment.getActivity() as AppCompatActivity)
                    val soundFile = File(soundPath)
                    if (!soundFile.exists()) {
                        soundFile.createNewFile()
                    }
                    // use closes the stream even when the write throws, as the finally block does
                    // for the image file.
                    val stream: OutputStream = FileOutputStream(soundPath)
                    stream.use { it.write(soundData) }
                }

            }

        }
    }

    fun imageFileLocalPathGivenDownloadURL(downloadURL: String, context: Context): String {
        var urlWithoutSlashes = downloadURL
        //replace the / character with the ^ character
        urlWithoutSlashes = downloadURL.replace("/", "^")
        //remove the strings ":" and "?" from the download URL, if present

        urlWithoutSlashes = urlWithoutSlashes.replace(":", "")
        urlWithoutSlashes = urlWithoutSlashes.replace("?", "")

        //add ".jpeg" to the end of the download URL
        urlWithoutSlashes = urlWithoutSlashes + ".jpeg"

        //return the local path of the file in the app's external images folder
        val localPath = context.getExternalFilesDir(null)!!.absolutePath + "/images/" + urlWithoutSlashes
        return localPath
    }

    /**
     * The same mapping as the image path, but with ".m4a" under the audios folder, so one download
     * URL yields two distinct local paths.
     */
    fun soundFileLocalPathGivenDownloadURL(downloadURL: String, context: Context): String {
        var urlWithoutSlashes = downloadURL
        //replace the / character with the ^ character
        urlWithoutSlashes = downloadURL.replace("/", "^")
        //remove the strings ":" and "?" from the download URL, if present

        urlWithoutSlashes = urlWithoutSlashes.replace(":", "")
        urlWithoutSlashes = urlWithoutSlashes.replace("?", "")

        //add ".m4a" to the end of the download URL
        urlWithoutSlashes = urlWithoutSlashes + ".m4a"

        //return the local path of the file in the app's external audios folder
        val localPath = context.getExternalFilesDir(null)!!.absolutePath + "/audios/" + urlWithoutSlashes
        return localPath
    }

    /**
     * The authority must match a FileProvider declared for the app, and the file must lie under a
     * path that provider exposes, or getUriForFile throws.
     */
    fun shareableUriGivenLocalURL(localURL: String): Uri {
        return FileProvider.getUriForFile(
                messageListFragment!!.getActivity() as AppCompatActivity, "com.evdato.fileprovider",
                File(localURL))
    }

    @Throws(UnsupportedEncodingException::class)
    fun subUrlGivenFullURL(fullURL: String, truthIdentifier: String): String {
        // Removes the base, the form-encoded identifier and an encoded slash wherever they occur.
        // For example, identifier "a b" encodes as "a+b", so the base plus "a+b%2Fi%2Fs1.jpeg"
        // yields "i%2Fs1.jpeg".
        return fullURL.replace(STORAGE_BASE_URL + URLEncoder.encode(truthIdentifier, "utf-8") + "%2F", "")
    }

    fun subUrlGivenFullURL(fullURL: String): String {
        // Strips only the base, so the encoded contact folder stays in the result; the
        // one-argument fullUrlGivenSubURL reverses it.
        return fullURL.replace(STORAGE_BASE_URL,"")

    }

    fun fullUrlGivenSubURL(subURL: String, truthIdentifier: String): String {
        // Inverse of the two-argument subUrlGivenFullURL, with the same encoding of
        // truthIdentifier, so the two round-trip for URLs that begin with that prefix.
        return STORAGE_BASE_URL + URLEncoder.encode(truthIdentifier, "utf-8") + "%2F" + subURL
    }

    fun fullUrlGivenSubURL(subURL: String): String {
        return STORAGE_BASE_URL + subURL
    }

    /**
     * Creates the shared clients and the audios and images folders that the local path helpers
     * write into; mkdir creates only the last level, and a null external files directory throws
     * here.
     */
    init {
        gson = Gson()
        functions = Firebase.functions
        storage = Firebase.storage.reference
        val externalFilesPath = context.getExternalFilesDir(null)!!.absolutePath
        var audiosFolder = File(externalFilesPath + "/audios")
        if (!audiosFolder.exists())
        {
            audiosFolder.mkdir()
        }
        var imagesFolder = File(externalFilesPath + "/images")
        if(!imagesFolder.exists())
        {
            imagesFolder.mkdir()
        }
    }
    /**
     * The private constructor is passed to SingletonHolder as ::SendMessageSingleton, with Context
     * as its argument type.
     */
    companion object: SingletonHolder<SendMessageSingleton, Context>(::SendMessageSingleton)
}
