/*
 * Runs one conversation screen. It reads the conversation's messages, history, failed messages and
 * still-sending messages from the conversation's own SharedPreferences as Gson JSON, moves all but
 * the latest 50 delivered messages into history while loading, and shares its lists with
 * MessagesListAdapter. The fragment registers itself with SendMessageSingleton and
 * RealTimeDatabaseSingleton, which call back when a send or upload finishes and when the
 * conversation's database node changes; each callback edits messages, then sorts, saves and
 * reloads. A message's state is encoded by adding a band offset to its time fields, so ordering by
 * tw puts delivered messages first, then sending, uploading, sent unknown and failed ones. Read
 * receipts are queued in the login preferences before a callable function sends them. onCreateView
 * must run before the other members, because they use the lateinit fields it sets.
 */
package com.evdato

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Patterns
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.navigation.NavArgsLazy
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdato.chatkit.Message
import com.evdato.chatkit.MessageInput
import com.evdato.chatkit.MessagesListAdapter
import com.evdato.chatkit.ScrollBarLinearLayoutManager
import com.evdato.imageviewer.StfalconImageViewer
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.imageviewer.common.model.AttachmentOverlayView
import com.evdato.imageviewer.viewer.view.PhotoView
import com.evdato.singletons.CryptLib
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.evdato.singletons.SendMessageSingleton
import com.google.common.reflect.TypeToken
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.min

class MessagingFragment : Fragment() {

    /**
     * Arguments are built lazily on first access through MessagingFragmentArgumentsProducer.
     */
    private val args: MessagingFragmentArgs by NavArgsLazy(MessagingFragmentArgs::class, MessagingFragmentArgumentsProducer(this))

    /**
     * Set in onCreateView. It keys this conversation in the preferences, in the database paths and
     * in the singletons' maps.
     */
    lateinit var truth_identifier: String
    // Database key of the current user's account ("." written as "^")
    lateinit var account_identifier: String
    /**
     * Creator of the Truth, written with '.'; comparing it with currentUserAccountIdentifier tells
     * whether this user created it.
     */
    lateinit var sender_identifier: String
    lateinit var receiver_identifier: String
    /**
     * account_identifier with '^' turned back into '.'.
     */
    var currentUserAccountIdentifier: String? = null
    /**
     * Kept with '.'; database paths built from it turn '.' into '^'.
     */
    var theOtherPersonAccountIdentifier: String? = null
    var otherPersonName: String? = null
    /**
     * True when the other account is also in this user's account list. Read receipts then carry
     * selfSending, and unread counts are lowered on both accounts.
     */
    var isReceiverAlsoOneOfYourAccounts = false
    /**
     * Mirrors the node's r_c flag. While it is true, sending, attachments and typing updates are
     * refused.
     */
    var room_closed = false
    /**
     * Set just before a sheet is shown. While it is true, the attachment button and failed
     * messages open no further sheet.
     */
    var showingBottomSheet = false
    /**
     * Consumed by onActivityResult, which reopens the keyboard with the picked image when the flag
     * was set.
     */
    var keyboardWasOpenBefore = false
    /**
     * When set, onResume clears it, focuses the input, shows the keyboard and, after 300 ms, sets
     * the list's layout height back to 0.
     */
    var keyboardWasOpenBeforeWithActivity = false
    /**
     * Read in onActivityResult as the picture's location for CAMERA_REQUEST_CODE.
     */
    var cameraImageURI: Uri? = null
    /**
     * One-shot: onRequestPermissionsResult clears it before calling it with whether the storage
     * permission was granted.
     */
    var requestDownloadsPermissionCompletion: ((Boolean) -> Unit)? = null
    /**
     * Receives a copy of file_urls whenever a new file URL is added.
     */
    var messagingDetailFragment: MessagingDetailFragment? = null
    var currentFragmentPushedOnTopOfIt: Fragment? = null

    /**
     * Request codes checked in onActivityResult and onRequestPermissionsResult; the storage
     * request uses REQUEST_DOWNLOADS_PERMISSION from the companion.
     */
    val PHOTO_LIBRARY_REQUEST_CODE = 101
    val CAMERA_REQUEST_CODE = 102
    val REQUEST_RECORD_AUDIO_PERMISSION = 103
    val REQUEST_LOCATION_PERMISSION = 104

    // Messages shown below the load earlier button: sent and received ones, then sending, uploading, unknown and failed ones
    val messages = ArrayList<Map<String, Any>>()
    // Older messages, loaded on demand from the "history" preference
    val historyItems = ArrayList<Map<String, Any>>()
    /**
     * Failed messages live here and also appear in messages; saveMessages stores this list under
     * its own key.
     */
    val failedToSendMessages = ArrayList<Map<String, Any>>()
    /**
     * URLs of non-location attachments, without duplicates, saved as the file_urls preference.
     */
    var file_urls = ArrayList<String>()
    var messagesAdapter: MessagesListAdapter<Message>? = null
    lateinit var messageList: RecyclerView
    lateinit var recordAudioView: ConstraintLayout
    lateinit var messageInput: MessageInput
    private lateinit var infoUnreadDotView: View
    private lateinit var recordTimeLabel: AppCompatTextView
    private lateinit var recordStopBtn: View
    private lateinit var sharedPreferences: SharedPreferences
    private val gson = Gson()
    private var isSecondLayer = false
    /**
     * Result of existingThreatMessagesWithTwo for the two parties; every outgoing text is
     * encrypted with it.
     */
    private var secretIdentifier = ""
    /**
     * The Truth's text. When no isPlainChat flag is stored, an empty value makes the conversation
     * a plain chat.
     */
    private var justifications = ""
    private var truthCreatedTime = 0.0
    /**
     * Stays -1.0 when no rating is stored.
     */
    private var truthRating = -1.0
    private var isPlatonic = true
    private var isPlainChat = true
    /**
     * Non-null only while recording; startAudioRecording refuses to start a second recorder.
     */
    private var audioRecorder: MediaRecorder? = null
    private var audioRecordingFile: File? = null
    private var viewer: StfalconImageViewer<Attachment>? = null
    private var overlayView: AttachmentOverlayView? = null
    private var downloadedPhotos: List<Attachment> = emptyList()
    /**
     * Players keyed by local file path, reused when a page is shown again and released by
     * stopAllPlayers.
     */
    private val audioPlayers = mutableMapOf<String, MediaPlayer>()
    /**
     * Seconds of the last typing time that was written. A send resets it to 0, so the next
     * keystroke writes again.
     */
    private var lastTypingTimeSent = 0.0
    /**
     * Posted to hide the typing indicator once the other person's typing time is 60 seconds old.
     */
    private val typingIndicatorHider = Runnable {
        messagesAdapter?.showTypingIndicator = false
        messagesAdapter?.showOrHideTypingIndicatorByReloadingData()
    }

    /**
     * Seconds rounded to two decimals: 12345 ms gives 12.345, times 100 is 1234.5, which rounds to
     * 1235, so the result is 12.35.
     */
    val currentTimeInSecondsRounded: Double
        get() = Math.round(System.currentTimeMillis() / 1000.0 * 100) / 100.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws when the host is not an AppCompatActivity.
        val activity = activity as AppCompatActivity
        val rootView = inflater.inflate(R.layout.fragment_messaging, container, false)
        messageList = rootView.findViewById<RecyclerView>(R.id.messageList)!!
        recordAudioView = rootView.findViewById<ConstraintLayout>(R.id.recordAudioView)!!
        messageInput = rootView.findViewById<MessageInput>(R.id.messageInputBar)!!
        infoUnreadDotView = rootView.findViewById<View>(R.id.infoUnreadDotView)!!
        recordTimeLabel = rootView.findViewById<AppCompatTextView>(R.id.recordTimeLabel)!!
        recordStopBtn = rootView.findViewById<View>(R.id.recordStopBtn)!!
        recordStopBtn.setOnClickListener { stopAudioRecording(true) }
        rootView.findViewById<View>(R.id.recordCloseBtn)!!.setOnClickListener { stopAudioRecording(false) }

        // Both identifiers are required; !! throws when an argument is missing.
        truth_identifier = args.truthIdentifier!!
        account_identifier = args.accountIdentifier!!
        currentUserAccountIdentifier = account_identifier.replace("^", ".")
        otherPersonName = args.otherPersonName
        isSecondLayer = args.isSecondLayer2
        // Registers this fragment in the first-layer or second-layer slot of both singletons.
        // onDestroy empties a slot only while it still holds this fragment.
        if (isSecondLayer) {
            SendMessageSingleton.getInstance(activity).secondLayerMessagingFragment = this
            RealTimeDatabaseSingleton.getInstance(activity).secondLayerMessagingFragment = this
        } else {
            SendMessageSingleton.getInstance(activity).messagingFragment = this
            RealTimeDatabaseSingleton.getInstance(activity).messagingFragment = this
        }
        (activity as? MainActivity)?.titleView?.text = otherPersonName

        // The conversation's own preferences; SendMessageSingleton stores sending messages in the same file
        sharedPreferences = SendMessageSingleton.getInstance(activity).sharedPreferences.getOrPut(truth_identifier) {
            // Opened only when the singleton has no instance cached under this identifier, and
            // then cached there.
            activity.getSharedPreferences("2131951671$truth_identifier", Context.MODE_PRIVATE)
        }
        // The truth identifier is "<sender>=<receiver>=<created time>" with "." written as "^"
        val identifierParts = truth_identifier.split("=")
        // Stored identifiers win over parsed ones. Example: 'a^b=c^d=12.5' gives sender a.b,
        // receiver c.d and created time 12.5.
        sender_identifier = sharedPreferences.getString("sender_identifier", null) ?: identifierParts[0].replace("^", ".")
        // identifierParts[1] is read only when nothing is stored, and it throws if the identifier
        // has no '='.
        receiver_identifier = sharedPreferences.getString("receiver_identifier", null) ?: identifierParts[1].replace("^", ".")
        val loginSingleton = LoginSingleton.getInstance(activity)
        secretIdentifier = loginSingleton.existingThreatMessagesWithTwo(sender_identifier, receiver_identifier)
        val truth = RealTimeDatabaseSingleton.getInstance(activity).truthsDictionary[truth_identifier]
        // o_a_i from the database node wins. Otherwise the other account is the receiver for the
        // creator and the sender for the recipient.
        theOtherPersonAccountIdentifier = truth?.get("o_a_i") as String? ?: if (currentUserIsTruthCreator()) receiver_identifier else sender_identifier
        // Throws when the user document or its data is not loaded; a missing account list counts
        // as false.
        isReceiverAlsoOneOfYourAccounts = (loginSingleton.userDocSnapshot!!.data!!["account_identifiers"] as List<*>?)?.contains(theOtherPersonAccountIdentifier) == true

        justifications = sharedPreferences.getString("justifications", "")!!
        // Doubles are stored as raw long bits. createdTime falls back to the identifier's third
        // part, then to 0.0.
        truthCreatedTime = getDouble("createdTime", identifierParts.getOrNull(2)?.toDoubleOrNull() ?: 0.0)
        truthRating = getDouble("rating", -1.0)
        isPlatonic = sharedPreferences.getBoolean("isPlatonic", true)
        // Without a stored flag, a conversation is a plain chat exactly when it has no
        // justifications.
        isPlainChat = sharedPreferences.getBoolean("isPlainChat", justifications == "")
        // The Truth's signature image, decoded from Base64 when one is stored.
        val truthSignatureImage = sharedPreferences.getString("signature", null)?.let { Base64.decode(it, Base64.DEFAULT) }
        // Whether the other person could be reached when the conversation was created, told by MessageListFragment once
        val editor = sharedPreferences.edit().putString("sender_identifier", sender_identifier).putString("receiver_identifier", receiver_identifier)
        val newTruthOtherPersonStatus = loginSingleton.newTruthOtherPersonStatus
        // Taken only when exactly two values are waiting, and cleared so that no other
        // conversation stores them.
        if (newTruthOtherPersonStatus.size == 2) {
            editor.putBoolean("receiverHadAccount", newTruthOtherPersonStatus[0]).putBoolean("receiverWasActive", newTruthOtherPersonStatus[1])
            newTruthOtherPersonStatus.clear()
        }
        // commit writes synchronously, so the identifiers are on disk before the adapter is built.
        editor.commit()
        // Both default to true when nothing was stored.
        val receiverHadAccount = sharedPreferences.getBoolean("receiverHadAccount", true)
        val receiverWasActive = sharedPreferences.getBoolean("receiverWasActive", true)

        // Fills the lists before the adapter receives them; the result decides whether the load
        // earlier button shows.
        val showLoadMoreMessagesBtn = loadMessages()
        // 's' false marks a message from the Truth recipient's side.
        val theRecipientOfTruthSentAText = messages.any { it["s"] == false }
        val readReceiptOn = ((truth?.get("p") as Map<*, *>?)?.get("t_r_on")) == true
        // Example: a creator whose receiver was inactive sees the system message in a Truth with
        // t_r_on off and no reply yet from the recipient.
        val showSystemMessage = currentUserIsTruthCreator() && !receiverWasActive && (isPlainChat || !readReceiptOn) && !theRecipientOfTruthSentAText

        // The adapter gets the same messages and historyItems lists, so later edits show after
        // reloadRecyclerView; theOtherPersonAccountIdentifier!! throws when it is null.
        val adapter = MessagesListAdapter<Message>(showSystemMessage, currentUserIsTruthCreator(), otherPersonName, truthRating, justifications,
            truth_identifier, truthCreatedTime, args.showSearchIconMessageIdentifier, theRecipientOfTruthSentAText, truth?.get("lrmoop") as String?,
            false, resources.displayMetrics.widthPixels, false, false, 0.0, showLoadMoreMessagesBtn, messages, historyItems, WeakReference(this),
            isPlatonic, receiverWasActive, receiverHadAccount, isPlainChat, Patterns.EMAIL_ADDRESS.matcher(theOtherPersonAccountIdentifier!!).matches(),
            truthSignatureImage, sender_identifier, receiver_identifier, secretIdentifier)
        messagesAdapter = adapter
        adapter.setOnMessageClickListener { messageClickedWithMessage(it) }
        // Background taps on system messages are dropped; taps on the bubble itself reach
        // messageClickedWithMessage.
        adapter.setOnMessageBackgroundClickListener { if (it.getIsSystemMessage() != true) messageClickedWithMessage(it) }
        adapter.setOnLoadEarlierMessagesClickListener { loadEarlierMessages() }
        // The layout manager reads the adapter's per-position heights for its scroll bar.
        val layoutManager = ScrollBarLinearLayoutManager(activity, adapter.cellHeightsAtPosition, adapter.culmulativeCellHeightsAtPosition)
        messageList.layoutManager = layoutManager
        messageList.setAdapter(adapter)
        // Stores the list's current height in the layout manager after every layout.
        messageList.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ -> layoutManager.recyclerViewFrameHeight = bottom - top }
        receivedNewMessageFromOtherPerson() // the conversation's last message, when it arrived while the chat was closed
        // The info dot starts from the navigation arguments; updateFromTruth can turn it on later.
        infoUnreadDotView.visibility = if (args.hasUnreadStatusUpdate2 || args.hasUnreadTodayCondition2 || args.hasCloseTiesPendingRequest2) View.VISIBLE else View.GONE
        reloadRecyclerView()
        if (args.scrollToMessageIdentifier != null) {
            // Posted so the list is laid out first. The scroll is animated unless the screen was
            // opened from a notification.
            messageList.post { scrollToScrollToMessageIdentifier(args.scrollToMessageIdentifier!!, !args.notificationPressedWithMessageIdentifier2) }
        } else {
            messageList.scrollToPosition(adapter.itemCount - 1)
        }

        messageInput.setInputListener { input -> didPressSendButtonWithText(input.toString()) }
        messageInput.setAttachmentsListener {
            // A second tap while a sheet is open does nothing.
            if (showingBottomSheet) return@setAttachmentsListener
            if (room_closed) {
                showRecipientLeftTheConversationAlertIfNeeded()
                return@setAttachmentsListener
            }
            // The keyboard state is read before the sheet is shown and handed to the sheet's
            // listener.
            val wasShowingKeyboard = isKeyboardShown()
            val modalBottomSheet = ModalBottomSheet()
            // Creators do not get the Truth reply option.
            modalBottomSheet.hideSendTruthReplyOption = currentUserIsTruthCreator()
            modalBottomSheet.bottomSheetOnClickListener = MessagingFragmentAddAttachmentOptionsListener(modalBottomSheet, this, wasShowingKeyboard)
            showingBottomSheet = true
            modalBottomSheet.show(activity.supportFragmentManager, ModalBottomSheet.TAG)
        }
        // Each text change may write the typing time, within the limits of sendTypingTimeIfNeeded.
        messageInput.messageInput.doAfterTextChanged { sendTypingTimeIfNeeded(it?.length ?: 0) }
        // Waits 300 ms after the input gains focus before scrolling to the bottom.
        messageInput.messageInput.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) messageList.postDelayed({ scrollToBottom(true) }, 300) }
        rootView.findViewById<View>(R.id.infoBtn)!!.setOnClickListener { infoBtnPressed() }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val activity = activity as AppCompatActivity
        if (keyboardWasOpenBeforeWithActivity) {
            keyboardWasOpenBeforeWithActivity = false
            messageInput.messageInput.requestFocus()
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(messageInput.messageInput, InputMethodManager.SHOW_IMPLICIT)
            messageList.postDelayed({
                messageList.layoutParams.height = 0
                messageList.requestLayout()
            }, 300)
        }
        // Runs on every resume: marks the last message as read and sends the one-time read-Truth
        // notice.
        markEverythingAsRead()
        sendReadTruth()
        val loginSingleton = LoginSingleton.getInstance(activity)
        // One-shot flag: the info screen opens once the list has been posted.
        if (loginSingleton.goToMessageDetailOnce) {
            loginSingleton.goToMessageDetailOnce = false
            messageList.post { infoBtnPressed() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Returns early when the fragment is detached or when onCreateView never set messageList.
        val context = context ?: return
        if (!::messageList.isInitialized) return
        // An unfinished recording is dropped, not kept.
        if (audioRecorder != null) stopAudioRecording(false)
        stopAllPlayers()
        messageList.removeCallbacks(typingIndicatorHider)
        val sendMessageSingleton = SendMessageSingleton.getInstance(context)
        val realTimeDatabaseSingleton = RealTimeDatabaseSingleton.getInstance(context)
        // Each slot is cleared only while it still holds this fragment, so a newer conversation
        // screen keeps its registration.
        if (sendMessageSingleton.messagingFragment == this) sendMessageSingleton.messagingFragment = null
        if (sendMessageSingleton.secondLayerMessagingFragment == this) sendMessageSingleton.secondLayerMessagingFragment = null
        if (realTimeDatabaseSingleton.messagingFragment == this) realTimeDatabaseSingleton.messagingFragment = null
        if (realTimeDatabaseSingleton.secondLayerMessagingFragment == this) realTimeDatabaseSingleton.secondLayerMessagingFragment = null
    }

    /**
     * Doubles are kept as raw long bits. The default is encoded the same way, so a missing key
     * decodes back to it, for example -1.0.
     */
    private fun getDouble(key: String, default: Double) =
        java.lang.Double.longBitsToDouble(sharedPreferences.getLong(key, java.lang.Double.doubleToRawLongBits(default)))

    /**
     * Delegates to SendMessageSingleton, so identifiers match those used in its sending map.
     */
    private fun identifierOf(message: Map<String, Any>) =
        SendMessageSingleton.getInstance(requireContext()).messageIdentifierGivenMessageDictionary(message)

    /**
     * Throws when tw is missing or is not a number.
     */
    private fun twOf(message: Map<String, Any>) = (message["tw"] as Number).toDouble()

    // Fills messages (sent and received, sending, sent unknown, failed) and file_urls from the preferences; true when there is a history to load
    private fun loadMessages(): Boolean {
        val context = requireContext()
        // An empty or missing preference parses to null, so nothing is cancelled; otherwise each
        // stored notification id is cancelled.
        val notificationIds: Map<Int?, Double?>? = gson.fromJson(sharedPreferences.getString("notificationIds", ""), MessagingFragmentNotificationIdsTypeToken().type)
        notificationIds?.keys?.filterNotNull()?.forEach { NotificationManagerCompat.from(context).cancel(it) }
        // Starts this conversation's id map over in the singleton.
        SendMessageSingleton.getInstance(context).notificationIds[truth_identifier] = mutableMapOf()
        // Cleared first so that a second call does not duplicate entries.
        messages.clear()
        historyItems.clear()
        failedToSendMessages.clear()
        messages.addAll(gson.fromJson<List<Map<String, Any>>?>(sharedPreferences.getString("messages", ""), MessagingFragmentMessagesTypeToken().type) ?: emptyList())
        file_urls = ArrayList(gson.fromJson<List<String?>?>(sharedPreferences.getString("file_urls", ""), MessagingFragmentFileUrlsTypeToken().type)?.filterNotNull() ?: emptyList())
        failedToSendMessages.addAll(gson.fromJson<List<Map<String, Any>>?>(sharedPreferences.getString("failedToSendMessages", ""), MessagingFragmentFailedToSendMessagesTypeToken().type) ?: emptyList())
        // Messages still waiting for the server, keyed by message identifier.
        val sendingMessages: Map<String, Map<String, Any>> =
            gson.fromJson(sharedPreferences.getString("sendingMessages", ""), object : TypeToken<Map<String, Map<String, Any>>>() {}.type) ?: emptyMap()
        // Messages the singleton is sending in this process for this conversation.
        val sendingNow = SendMessageSingleton.getInstance(context).sendingMessagesByTruthIdentifiers[truth_identifier] ?: emptyMap()
        // Messages of an earlier run that arrived meanwhile leave the sending list
        val knownIdentifiers = messages.map { identifierOf(it) }.toSet()
        // A stored sending message counts as delivered when this process is not sending it and its
        // identifier is already among the stored messages; such messages are removed from the
        // preference.
        val delivered = sendingMessages.keys.filter { sendingNow[it] == null && it in knownIdentifiers }
        if (delivered.isNotEmpty()) sharedPreferences.edit().putString("sendingMessages", gson.toJson(sendingMessages - delivered)).commit()
        for ((identifier, message) in sendingMessages - delivered) {
            // Still being sent now, so it is shown as it is.
            if (sendingNow[identifier] != null) {
                messages.add(message)
            } else { // sent by an earlier run of the app without an answer
                val unknownMessage = message.toMutableMap()
                // The modulo strips any band offset: t 20000000123.5 gives 123.5, and tw becomes
                // 30000000123.5, in the sent unknown band.
                val t = (message["t"] as Number).toDouble() % SENDING_BEGINNING_INDEX
                unknownMessage["t"] = t
                unknownMessage["tw"] = t + SENT_UNKNOWN_BEGINNING_INDEX
                unknownMessage["isBeingUploaded"] = false
                messages.add(unknownMessage)
            }
        }
        // Failed messages join the shown list after the sending ones.
        messages.addAll(failedToSendMessages)
        sortMessages()
        var history = loadHistory()
        // Only delivered messages, those below the sending band, count toward the limit of 50.
        val knownMessages = messages.filter { twOf(it) < SENDING_BEGINNING_INDEX }
        if (knownMessages.size > MAXIMUM_MESSAGES_BEFORE_HISTORY) {
            // Example: 60 delivered messages move the first 10 of the sorted list into history,
            // and both preferences are rewritten.
            val olderMessages = knownMessages.take(knownMessages.size - MAXIMUM_MESSAGES_BEFORE_HISTORY)
            history = history + olderMessages
            messages.removeAll(olderMessages)
            sharedPreferences.edit().putString("history", gson.toJson(history)).commit()
            saveMessages()
        }
        // True makes the load earlier button show.
        return history.isNotEmpty()
    }

    /**
     * Returns an empty list when nothing is stored.
     */
    private fun loadHistory(): List<Map<String, Any>> =
        gson.fromJson<List<Map<String, Any>>?>(sharedPreferences.getString("history", ""), MessagingFragmentMessagesTypeToken().type) ?: emptyList()

    /**
     * Delivered messages and the failed list are saved. Sending and uploading messages are never
     * written to messages, and failed ones are written only through failedToSendMessages.
     */
    private fun saveMessages() {
        sharedPreferences.edit()
            .putString("messages", gson.toJson(messages.filter { twOf(it) < SENDING_BEGINNING_INDEX }))
            .putString("failedToSendMessages", gson.toJson(failedToSendMessages))
            .commit()
    }

    /**
     * Reads the whole stored history at once, sorts it and shows it with the button removed.
     */
    private fun loadEarlierMessages() {
        val adapter = messagesAdapter ?: return
        adapter.loadingMoreHistoryMessages = true
        adapter.notifyDataSetChanged()
        // Counted while the button still shows.
        val shownBefore = adapter.itemCount
        historyItems.clear()
        historyItems.addAll(loadHistory())
        historyItems.sortWith(MessagingFragmentStoredMessagesTwComparator())
        adapter.loadingMoreHistoryMessages = false
        adapter.showLoadMoreMessagesBtn = false
        reloadRecyclerView()
        // Example: 30 items including the button, plus 20 history items, make 49 items, so the
        // list jumps to position 19, the last history item when nothing sits above the history.
        messageList.scrollToPosition(adapter.itemCount - shownBefore)
    }

    /**
     * The append helpers below find band boundaries with indexOfFirst, so they place a message
     * correctly only while messages is in tw order.
     */
    fun sortMessages() {
        messages.sortWith(MessagingFragmentMessagesTwComparator())
        failedToSendMessages.sortWith(MessagingFragmentStoredMessagesTwComparator())
    }

    /**
     * Reads lateinit fields, so it throws if called before onCreateView.
     */
    fun currentUserIsTruthCreator() = sender_identifier == currentUserAccountIdentifier

    // The message stored and sent to the server with its conversation and both accounts: the local upload flag stays on the screen
    fun sendingToServerDictionary(message: Map<String, Any>?): Map<String, Any>? = message?.filterKeys { it != "isBeingUploaded" }?.plus(mapOf(
        "truth_identifier" to truth_identifier, "sender_account_identifier" to currentUserAccountIdentifier!!,
        "receiver_account_identifier" to theOtherPersonAccountIdentifier!!))

    /**
     * Example: [delivered 100, sending 10000000105, uploading 20000000106] puts a new sending
     * message at index 2, before the upload; with no upload present it goes last.
     */
    fun appendJustSentMessageBeforeUploadingMessages(message: MutableMap<String, Any>) {
        val index = messages.indexOfFirst { twOf(it) >= UPLOADING_BEGINNING_INDEX }
        if (index < 0) messages.add(message) else messages.add(index, message)
    }

    /**
     * Puts uploads after the sending and uploading messages but before the sent unknown and failed
     * bands.
     */
    fun appendJustSentMessageBeforeSentKnownMessages(message: MutableMap<String, Any>) {
        val index = messages.indexOfFirst { twOf(it) >= SENT_UNKNOWN_BEGINNING_INDEX }
        if (index < 0) messages.add(message) else messages.add(index, message)
    }

    /**
     * Removes every message with that identifier from the shown lists, then saves.
     */
    fun deleteMessageWithDictionary(dictionary: Map<String, Any>) {
        val identifier = identifierOf(dictionary)
        messages.removeAll { identifierOf(it) == identifier }
        historyItems.removeAll { identifierOf(it) == identifier }
        saveMessages()
    }

    fun deleteFailedToSendMessageWithDictionary(dictionary: Map<String, Any>, secondDictionary: Map<String, Any>?) {
        // A failed attachment and its caption are removed together; the shown messages list is
        // left as it is.
        val identifiers = listOfNotNull(dictionary, secondDictionary).map { identifierOf(it) }
        failedToSendMessages.removeAll { identifierOf(it) in identifiers }
        saveMessages()
    }

    /**
     * Always returns false to the input bar; the actual send happens in
     * afterPressingSendButtonWithMessageText.
     */
    fun didPressSendButtonWithText(text: String): Boolean {
        if (room_closed) {
            showRecipientLeftTheConversationAlertIfNeeded()
            return false
        }
        // An image or audio needs the storage permission first; the send resumes from the
        // permission result.
        if ((messageInput.imageData != null || messageInput.soundData != null) &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_DOWNLOADS_PERMISSION)
            // Set right after the request, because the result arrives later through
            // onRequestPermissionsResult.
            requestDownloadsPermissionCompletion = MessagingFragmentSendAfterDownloadsPermissionCompletion(this)
            return false
        }
        afterPressingSendButtonWithMessageText(text)
        return false
    }

    fun afterPressingSendButtonWithMessageText(text: String) {
        val activity = activity as AppCompatActivity
        val imageData = messageInput.imageData
        val soundData = messageInput.soundData
        val location = messageInput.location
        val gifUrl = messageInput.gifUrl
        val hasAttachment = imageData != null || soundData != null || location != null || gifUrl != null
        // Blank text without an attachment sends nothing.
        if (!hasAttachment && text.isBlank()) return
        val now = currentTimeInSecondsRounded
        val isCreatorSide = currentUserIsTruthCreator()
        // Each call draws a new random IV, so equal texts give different ciphertexts.
        fun encrypted(plainText: String) = CryptLib.getInstance().encryptPlainTextWithRandomIV(plainText, secretIdentifier)
        val sendMessageSingleton = SendMessageSingleton.getInstance(activity)
        if (!hasAttachment) {
            // Example: now 123.45 gives t 123.45 and tw 10000000123.45, which is in the sending
            // band.
            val message = mutableMapOf<String, Any>("m" to encrypted(text), "t" to now, "tw" to now + SENDING_BEGINNING_INDEX, "s" to isCreatorSide)
            appendJustSentMessageBeforeUploadingMessages(message)
            sendMessageSingleton.sendMessageWithDictionary(sendingToServerDictionary(message)!!, truth_identifier, false, null, otherPersonName!!, isReceiverAlsoOneOfYourAccounts)
        } else {
            // A gif is sent like a text; images, audio and locations go through sendAttachment while shown as uploading
            val index = if (gifUrl != null) SENDING_BEGINNING_INDEX else UPLOADING_BEGINNING_INDEX
            // Example at now 123.45: an image gets t and tw 20000000123.45, while a gif keeps t
            // 123.45 with tw 10000000123.45.
            val timeIndex = if (gifUrl != null) 0.0 else UPLOADING_BEGINNING_INDEX
            // The attachment's own text is an encrypted empty string.
            val attachmentMessage = mutableMapOf<String, Any>("m" to encrypted(""), "t" to now + timeIndex, "tw" to now + index, "s" to isCreatorSide)
            imageData?.let { attachmentMessage["imageData"] = Base64.encodeToString(it, Base64.DEFAULT) }
            soundData?.let { attachmentMessage["soundData"] = Base64.encodeToString(it, Base64.DEFAULT) }
            (location ?: gifUrl)?.let { attachmentMessage["u"] = it }
            // Only attachments with bytes to upload are marked as being uploaded.
            if (imageData != null || soundData != null) attachmentMessage["isBeingUploaded"] = true
            var textMessage: MutableMap<String, Any>? = null
            if (text.isNotBlank()) {
                // A caption shares the attachment's a_p and sorts 0.01 after it;
                // attachmentTypePairedWith finds the pair through that a_p.
                attachmentMessage["a_p"] = now
                textMessage = mutableMapOf("m" to encrypted(text), "t" to now + 0.01 + timeIndex, "tw" to now + 0.01 + index, "s" to isCreatorSide, "a_p" to now)
            }
            if (gifUrl != null) {
                appendJustSentMessageBeforeUploadingMessages(attachmentMessage)
                textMessage?.let { appendJustSentMessageBeforeUploadingMessages(it) }
                sendMessageSingleton.sendMessageWithDictionary(sendingToServerDictionary(attachmentMessage)!!, truth_identifier, false,
                    sendingToServerDictionary(textMessage), otherPersonName!!, isReceiverAlsoOneOfYourAccounts)
            } else {
                appendJustSentMessageBeforeSentKnownMessages(attachmentMessage)
                textMessage?.let { appendJustSentMessageBeforeSentKnownMessages(it) }
                // The alert does not stop the upload.
                if (!InternetStatus.isConnected(activity)) showErrorTitleMessage("Error", "No internet connection", null)
                sendMessageSingleton.sendAttachment(imageData, soundData, location, truth_identifier, sendingToServerDictionary(attachmentMessage),
                    sendingToServerDictionary(textMessage), otherPersonName!!, isReceiverAlsoOneOfYourAccounts)
            }
        }
        messageInput.messageInput.setText("")
        // Clears every attachment from the input bar.
        messageInput.addJustOneSetOthersNilAttachment(null, null, null, false, null)
        // A typing time that was written is reset to 0 for the other person.
        if (lastTypingTimeSent > 0) {
            lastTypingTimeSent = 0.0
            typingTimeReference().setValue(0L)
        }
        LoginSingleton.getInstance(activity).playSendSound()
        finishReceivingMessageAnimated(true)
    }

    /**
     * Returns when the fragment is detached. The sending copy is removed by identifier before the
     * result is added.
     */
    fun messageFinishedSendingWithMessage(dictionary: Map<String, Any>, exception: Exception?, responseData: Map<String, Any>?, animated: Boolean) {
        if (activity == null) return
        val identifier = identifierOf(dictionary)
        messages.removeAll { identifierOf(it) == identifier }
        if (exception == null) {
            // On success both times drop to the real time: t 10000000123.45 becomes 123.45, which
            // is in the delivered band.
            val t = (dictionary["t"] as Number).toDouble() % SENDING_BEGINNING_INDEX
            val message = dictionary.toMutableMap()
            // Local upload data is left out of the stored copy.
            message.remove("attachmentStorageRefPath")
            message.remove("imageData")
            message.remove("soundData")
            message.remove("isBeingUploaded")
            message["t"] = t
            message["tw"] = t
            messages.add(message)
            addFileUrlIfNeeded(message)
        } else {
            // The uploaded copy was deleted; a message with its data uploads it again on retry
            addFailedMessage(if (dictionary["imageData"] != null || dictionary["soundData"] != null) dictionary - "u" else dictionary)
        }
        sortMessages()
        saveMessages()
        if (animated) finishReceivingMessageAnimated(true) else reloadRecyclerView()
    }

    /**
     * Returns when the fragment is detached, then removes the uploading copies of the attachment
     * and its caption by identifier.
     */
    fun finishedUploadingAttachmentSuccessfullyOrNot(success: Boolean, attachmentMessage: Map<String, Any>, textMessage: Map<String, Any>?,
                                                     showAttachmentMessage: MutableMap<String, Any>?, showTextMessage: MutableMap<String, Any>?) {
        if (activity == null) return
        val identifiers = listOfNotNull(attachmentMessage, textMessage).map { identifierOf(it) }
        messages.removeAll { identifierOf(it) in identifiers }
        if (success) {
            // On success the shown copies, either of which may be null, take their place.
            showAttachmentMessage?.let { messages.add(it) }
            showTextMessage?.let { messages.add(it) }
        } else {
            listOfNotNull(attachmentMessage, textMessage).forEach { addFailedMessage(it) }
            saveMessages()
        }
        sortMessages()
        reloadRecyclerView()
    }

    // Shows a message as failed, sorted after every other state, and keeps it in failedToSendMessages
    private fun addFailedMessage(message: Map<String, Any>) {
        val failedMessage = message.toMutableMap()
        // Example: t 20000000123.45 gives 123.45, then t and tw become 40000000123.45, above every
        // other band.
        val t = (message["t"] as Number).toDouble() % SENDING_BEGINNING_INDEX
        failedMessage.remove("attachmentStorageRefPath")
        failedMessage["t"] = t + FAILED_TO_SEND_BEGINNING_INDEX
        failedMessage["tw"] = t + FAILED_TO_SEND_BEGINNING_INDEX
        failedMessage["isBeingUploaded"] = false
        messages.add(failedMessage)
        failedToSendMessages.add(failedMessage)
    }

    /**
     * Reads the conversation's cached database node, and returns when the node is missing or the
     * fragment is detached.
     */
    fun receivedNewMessageFromOtherPerson() {
        val activity = activity as AppCompatActivity? ?: return
        val truth = RealTimeDatabaseSingleton.getInstance(activity).truthsDictionary[truth_identifier] ?: return
        updateFromTruth(truth)
        // Only a node that carries m, t, tw and s holds a last message.
        if (truth["m"] != null && truth["t"] != null && truth["tw"] != null && truth["s"] != null) {
            // Only the message fields are kept, so the stored copy has the same shape as sent
            // messages.
            val message = truth.filterKeys { it in MESSAGE_KEYS }
            val identifier = identifierOf(message)
            // The Truth this device sent shows as the conversation's header
            val alreadyShown = message["m"] == justifications || (historyItems + messages).any { twOf(it) < SENDING_BEGINNING_INDEX && identifierOf(it) == identifier }
            if (!alreadyShown) {
                // Our own copy that was still sending or of unknown state is replaced by the delivered one
                messages.removeAll { identifierOf(it) == identifier }
                messages.add(message)
                addFileUrlIfNeeded(message)
                sortMessages()
                saveMessages()
                // Read marks are sent only while the screen is resumed.
                if (isResumed) markEverythingAsRead()
                finishReceivingMessageAnimated(true)
                return
            }
        }
        // Without a new message, the list still reloads to show the updated read label and typing
        // indicator.
        reloadRecyclerView()
    }

    // Room state, read label, typing indicator and the info button's dot from the conversation's database node
    private fun updateFromTruth(truth: Map<String, Any>) {
        val adapter = messagesAdapter ?: return
        val wasClosed = room_closed
        // A missing r_c counts as open.
        room_closed = truth["r_c"] == true
        // The alert shows only when the room changes from open to closed.
        if (room_closed && !wasClosed) showRecipientLeftTheConversationAlertIfNeeded()
        adapter.lastReadMessageIdentifier = truth["lrmoop"] as String?
        val typingTime = (truth["t_t"] as Number?)?.toDouble() ?: 0.0
        // Example: a typing time 45 seconds old leaves 15 seconds, so the hider is posted for
        // 15000 ms; an older typing time hides the indicator at once.
        val secondsLeft = typingTime + 60 - System.currentTimeMillis() / 1000.0
        messageList.removeCallbacks(typingIndicatorHider)
        adapter.typingIndicatorT_t = typingTime
        adapter.showTypingIndicator = secondsLeft > 0
        if (secondsLeft > 0) messageList.postDelayed(typingIndicatorHider, (secondsLeft * 1000).toLong())
        val todaysCondition = truth["c"] as Map<String, Any?>?
        if (isUnread(truth["s_u"] as Map<String, Any?>?) || isUnread(todaysCondition) && ((todaysCondition!!["e"] as Number).toLong() > System.currentTimeMillis() / 1000)) {
            infoUnreadDotView.visibility = View.VISIBLE
        }
    }

    /**
     * 'r' false or 0L means unread; a missing map or a missing 'r' means read.
     */
    private fun isUnread(map: Map<String, Any?>?) = map != null && (map["r"] == false || map["r"] == 0L)

    private fun addFileUrlIfNeeded(message: Map<String, Any>) {
        val u = message["u"] as String? ?: return
        // Locations and URLs already known are skipped.
        if (SendMessageSingleton.getInstance(requireContext()).isThisULocation(u) || file_urls.contains(u)) return
        file_urls.add(u)
        sharedPreferences.edit().putString("file_urls", gson.toJson(file_urls)).commit()
        updateMessageDetailViewControllerFileUrlsIfNeeded()
    }

    fun updateMessageDetailViewControllerFileUrlsIfNeeded() {
        val detailFragment = messagingDetailFragment ?: return
        // Nothing happens when the detail list already equals file_urls.
        if (detailFragment.file_urls == file_urls) return
        detailFragment.file_urls.clear()
        detailFragment.file_urls.addAll(file_urls)
        detailFragment.file_urlsChanged()
    }

    fun markEverythingAsRead() {
        val activity = activity as AppCompatActivity? ?: return
        val realTimeDatabaseSingleton = RealTimeDatabaseSingleton.getInstance(activity)
        val truth = realTimeDatabaseSingleton.truthsDictionary[truth_identifier] ?: return
        // Nothing is marked without a complete last message.
        if (truth["m"] == null || truth["t"] == null || truth["tw"] == null || truth["s"] == null) return
        val loginSingleton = LoginSingleton.getInstance(activity)
        // The last message's tw is recorded as read and saved as JSON in the login preferences.
        loginSingleton.alreadyReadTruthTw[truth_identifier] = (truth["tw"] as Number).toDouble()
        val loginPreferences = loginSingleton.sharedPreferences!!
        loginPreferences.edit().putString("alreadyReadTruthTwJson", gson.toJson(loginSingleton.alreadyReadTruthTw)).commit()
        // Cancels this conversation's notifications and saves the emptied id map.
        SendMessageSingleton.getInstance(activity).notificationIds[truth_identifier]?.let { ids ->
            ids.keys.forEach { NotificationManagerCompat.from(activity).cancel(it) }
            ids.clear()
            sharedPreferences.edit().putString("notificationIds", gson.toJson(ids)).commit()
        }
        val unreadCount = (truth["u_c"] as Number?)?.toLong() ?: 0L
        // With no unread count, the database is left alone.
        if (unreadCount == 0L) return
        // The cached node shows 0 unread at once, before the transactions finish.
        realTimeDatabaseSingleton.truthsDictionary[truth_identifier] = truth.toMutableMap().also { it["u_c"] = 0L }
        // Transactions lower the unread count on the user's node and, when both accounts belong to
        // this user, on the other account's node.
        realTimeDatabaseSingleton.ref.child("$account_identifier/t/$truth_identifier/m").runTransaction(MessagingFragmentLowerUnreadCountTransaction(truth, unreadCount))
        if (isReceiverAlsoOneOfYourAccounts) {
            realTimeDatabaseSingleton.ref.child(theOtherPersonAccountIdentifier!!.replace(".", "^") + "/t/$truth_identifier/m")
                .runTransaction(MessagingFragmentLowerOtherAccountUnreadCountTransaction(truth, unreadCount))
        }
        val messageIdentifier = identifierOf(truth.filterKeys { it in MESSAGE_KEYS })
        // While offline, the read message identifier is kept under '<truth
        // identifier>.offlineMarkedRead' in the login preferences.
        if (!InternetStatus.isConnected(activity)) {
            loginPreferences.edit().putString("$truth_identifier.offlineMarkedRead", messageIdentifier).commit()
        }
        // Both message lists are flagged to refresh.
        realTimeDatabaseSingleton.messageListFragment?.userDataChanged = true
        realTimeDatabaseSingleton.secondLayerMessageListFragment?.userDataChanged = true
        // No receipt is sent when the last message came from this user's own side; 's' true is the
        // creator's side.
        if (truth["s"] == currentUserIsTruthCreator()) return
        // Read receipt for the other person's last message, queued until the server has it
        val queueType = MessagingFragmentPendingLastReadMessageSendsTypeToken().type
        val queue: MutableMap<String?, Map<String, Any?>> =
            gson.fromJson<Map<String?, Map<String, Any?>>?>(loginPreferences.getString("pendingLastReadMessageSends", ""), queueType)?.toMutableMap() ?: mutableMapOf()
        val queueItem = readReceiptData() + ("message_identifier" to messageIdentifier)
        // Keyed by truth identifier, so a newer receipt replaces an older one that was not sent.
        queue[truth_identifier] = queueItem
        loginPreferences.edit().putString("pendingLastReadMessageSends", gson.toJson(queue)).commit()
        // Sent at once; the entry stays in the preference unless the call succeeds.
        sendQueuedReadReceipt(truth_identifier, queueItem, queueType)
    }

    // The recipient of a Truth lets its creator know the Truth was read, once
    fun sendReadTruth() {
        val activity = activity as AppCompatActivity? ?: return
        // Only the recipient of a Truth that is not a plain chat sends it. readTruthSent is set
        // before the call, and the queued entry remains until the call succeeds.
        if (isPlainChat || currentUserIsTruthCreator() || sharedPreferences.getBoolean("readTruthSent", false)) return
        val loginPreferences = LoginSingleton.getInstance(activity).sharedPreferences!!
        val queueType = MessagingFragmentPendingReadTruthSendsTypeToken().type
        val queue: MutableMap<String, Map<String, Any>> =
            gson.fromJson<MutableMap<String, Map<String, Any>>?>(loginPreferences.getString("pendingLastReadMessageSends", ""), queueType) ?: mutableMapOf()
        val queueItem = readReceiptData() + ("read_truth" to true)
        // Stored in the same preference entry as read receipts, under '<truth identifier>.truth',
        // so it does not replace them.
        queue["$truth_identifier.truth"] = queueItem
        loginPreferences.edit().putString("pendingLastReadMessageSends", gson.toJson(queue)).commit()
        sharedPreferences.edit().putBoolean("readTruthSent", true).commit()
        sendQueuedReadReceipt("$truth_identifier.truth", queueItem, queueType)
    }

    private fun readReceiptData(): Map<String, Any> {
        val data = mutableMapOf<String, Any>("truth_identifier" to truth_identifier, "account_identifier" to currentUserAccountIdentifier!!,
            "receiver_identifier" to theOtherPersonAccountIdentifier!!)
        // Marks a receipt between two accounts of the same user.
        if (isReceiverAlsoOneOfYourAccounts) data["selfSending"] = true
        return data
    }

    private fun sendQueuedReadReceipt(key: String, queueItem: Map<String, Any?>, queueType: Type) {
        // Uses the application context, so the callback does not depend on this fragment.
        val context = requireContext().applicationContext
        SendMessageSingleton.getInstance(context).functions.getHttpsCallable("sendReadReceipt").call(queueItem).continueWith { task ->
            if (task.isSuccessful) {
                val loginPreferences = LoginSingleton.getInstance(context).sharedPreferences!!
                // The queue is read again when the call completes, so entries added in the
                // meantime stay; only this key is removed.
                val queue: MutableMap<String, Any?> = gson.fromJson<Map<String, Any?>?>(loginPreferences.getString("pendingLastReadMessageSends", ""), queueType)?.toMutableMap() ?: mutableMapOf()
                queue.remove(key)
                loginPreferences.edit().putString("pendingLastReadMessageSends", gson.toJson(queue)).commit()
            }
        }
    }

    /**
     * Example: the other account 'a.b' gives the path 'a^b/t/<truth identifier>/t_t'.
     */
    private fun typingTimeReference() = RealTimeDatabaseSingleton.getInstance(requireContext()).ref
        .child(theOtherPersonAccountIdentifier!!.replace(".", "^") + "/t/$truth_identifier/t_t")

    // Lets the other person see the typing indicator; written at most every 10 seconds
    private fun sendTypingTimeIfNeeded(textLength: Int) {
        val now = currentTimeInSecondsRounded
        // Skips empty text, a closed room and writes less than 10 seconds apart; the value written
        // is in whole seconds.
        if (textLength == 0 || room_closed || now - lastTypingTimeSent < 10) return
        lastTypingTimeSent = now
        typingTimeReference().setValue(now.toLong())
    }

    fun reloadRecyclerView() {
        val adapter = messagesAdapter ?: return
        // The flag only ever turns on.
        adapter.theRecipientOfTruthSentAText = adapter.theRecipientOfTruthSentAText || messages.any { it["s"] == false }
        // Heights are recomputed before the change notice, since the layout manager reads them.
        adapter.calculateHeightAtEveryPositionOnce()
        adapter.notifyDataSetChanged()
    }

    /**
     * Example: range 2000, offset 1500 and extent 500 leave 0, which is raised to 1.
     */
    private fun pixelsNeededToScrollToBottom() = maxOf(messageList.computeVerticalScrollRange() - messageList.computeVerticalScrollOffset() - messageList.computeVerticalScrollExtent(), 1)

    fun finishReceivingMessageAnimated(animated: Boolean) {
        reloadRecyclerView()
        scrollToLastPosition(animated) { MessagingFragmentFinishReceivingMessageSmoothScroller(it, context) }
    }

    fun scrollToBottom(animated: Boolean) {
        if (view != null) scrollToLastPosition(animated) { MessagingFragmentScrollToBottomSmoothScroller(it, context) }
    }

    private fun scrollToLastPosition(animated: Boolean, scroller: (pixelsNeededToScroll: Int) -> RecyclerView.SmoothScroller) {
        val lastPosition = (messagesAdapter?.itemCount ?: 0) - 1
        // An empty adapter leaves nothing to scroll.
        if (lastPosition < 0) return
        if (!animated) {
            messageList.scrollToPosition(lastPosition)
            return
        }
        // The scroller is built with the remaining distance and aimed at the last item.
        messageList.layoutManager?.startSmoothScroll(scroller(pixelsNeededToScrollToBottom()).apply { targetPosition = lastPosition })
    }

    // Position of a message in the list: the Truth and system bubbles, the history, the load earlier button, then messages
    private fun numberOfItemsAboveHistory(): Int {
        val adapter = messagesAdapter!!
        // Example: a Truth with the system message shown puts two items above the history; a plain
        // chat without it puts none.
        return (if (isPlainChat) 0 else 1) + (if (adapter.showSystemMessage) 1 else 0)
    }

    private fun messageDictionaryAtIndexPath(indexPath: Int): Map<String, Any>? {
        val adapter = messagesAdapter ?: return null
        // Example: with 2 items above, 3 history items and the button, positions 2 to 4 are
        // history, position 5 is the button and gives null, and position 6 is messages[0].
        val historyIndex = indexPath - numberOfItemsAboveHistory()
        if (historyIndex < 0) return null
        if (historyIndex < historyItems.size) return historyItems[historyIndex]
        return messages.getOrNull(historyIndex - historyItems.size - (if (adapter.showLoadMoreMessagesBtn) 1 else 0))
    }

    fun scrollToScrollToMessageIdentifier(messageIdentifier: String, animated: Boolean) {
        val adapter = messagesAdapter ?: return
        // A target found only in the stored history loads the whole history first.
        if (messages.none { identifierOf(it) == messageIdentifier } && adapter.showLoadMoreMessagesBtn) {
            val historyArrayLocal: MutableList<Map<String, Any>>? =
                gson.fromJson(sharedPreferences.getString("history", ""), MessagingFragmentHistoryTypeToken().type)
            if (historyArrayLocal?.any { identifierOf(it) == messageIdentifier } == true) loadEarlierMessages()
        }
        val historyIndex = historyItems.indexOfFirst { identifierOf(it) == messageIdentifier }
        val messageIndex = messages.indexOfFirst { identifierOf(it) == messageIdentifier }
        // With no match the target is the last item, because the added and subtracted counts
        // cancel out.
        val position = numberOfItemsAboveHistory() + when {
            historyIndex >= 0 -> historyIndex
            messageIndex >= 0 -> historyItems.size + (if (adapter.showLoadMoreMessagesBtn) 1 else 0) + messageIndex
            else -> adapter.itemCount - 1 - numberOfItemsAboveHistory()
        }
        // Jumps without animation place the target a third of the list's height below its top.
        if (animated) messageList.smoothScrollToPosition(position)
        else (messageList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, messageList.height / 3)
    }

    // Type of the attachment a failed caption was sent with ("image", "audio", "location" or "gif")
    private fun attachmentTypePairedWith(message: Map<String, Any>): String? {
        // Only a caption qualifies: it has a_p and no attachment fields of its own.
        if (message["a_p"] == null || message["u"] != null || message["imageData"] != null || message["soundData"] != null) return null
        // The partner is another message with the same a_p, compared as doubles.
        val attachment = messages.firstOrNull { it !== message && it["a_p"] != null && (it["a_p"] as Number).toDouble() == (message["a_p"] as Number).toDouble() } ?: return null
        val u = attachment["u"] as String?
        return when {
            attachment["soundData"] != null -> "audio"
            attachment["imageData"] != null -> "image"
            u != null && SendMessageSingleton.getInstance(requireContext()).isThisULocation(u) -> "location"
            u != null && u.contains(".gif") -> "gif"
            else -> null
        }
    }

    fun messageClickedWithMessage(message: Message) {
        val activity = activity as AppCompatActivity
        if (message.getIsSystemMessage() == true) {
            systemMessagePressed()
            return
        }
        // The tapped position is mapped back to its dictionary; positions outside the lists do
        // nothing.
        val dictionary = messageDictionaryAtIndexPath(message.indexPath) ?: return
        // A message in the failed band opens a sheet of options, with the second option hidden for
        // attachments.
        if (twOf(dictionary) > FAILED_TO_SEND_BEGINNING_INDEX) {
            if (showingBottomSheet) return
            val modalBottomSheet = ModalBottomSheet3Options()
            val isAttachment = dictionary["u"] != null || dictionary["imageData"] != null || dictionary["soundData"] != null
            modalBottomSheet.hideSecondOption = isAttachment
            modalBottomSheet.bottomSheetOnClickListener = MessagingFragmentFailedMessageOptionsListener(AtomicReference(dictionary), this,
                modalBottomSheet, AtomicReference(isAttachment), AtomicReference(attachmentTypePairedWith(dictionary)), message)
            showingBottomSheet = true
            modalBottomSheet.show(activity.supportFragmentManager, ModalBottomSheet3Options.TAG)
            return
        }
        // Sending, uploading and sent unknown messages do nothing when tapped.
        if (twOf(dictionary) >= SENDING_BEGINNING_INDEX) return
        val u = dictionary["u"] as String?
        if (u != null && SendMessageSingleton.getInstance(activity).isThisULocation(u)) {
            try {
                // The location string 'latitude,longitude' goes into a geo URI as both the
                // position and the query.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$u?q=$u")))
            } catch (e: ActivityNotFoundException) {
                showErrorTitleMessage("Error", "No app can show this location", null)
            }
        } else if (u != null || dictionary["imageData"] != null || dictionary["soundData"] != null) {
            openFullScreenAttachment(dictionary)
        }
    }

    // The yellow bubble: buy the Truth's read receipt, or notify / invite the other person of a plain chat
    private fun systemMessagePressed() {
        val activity = activity as AppCompatActivity
        // Takes the first word of the name; throws when otherPersonName is null.
        val firstName = otherPersonName!!.split(" ")[0]
        if (isPlainChat) {
            val other = theOtherPersonAccountIdentifier!!
            val invitation = "Let's chat in Kind Words app: kindwords.example!"
            // An identifier that matches the email pattern gets a mail draft; any other identifier
            // is treated as a phone number for an SMS.
            val intent = if (Patterns.EMAIL_ADDRESS.matcher(other).matches()) {
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_EMAIL, arrayOf(other)).putExtra(Intent.EXTRA_TEXT, invitation)
            } else {
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$other")).putExtra("sms_body", invitation)
            }
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showErrorTitleMessage("Error", "No app can send the invitation", null)
            }
            return
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Read Receipt")
        builder.setMessage("Get a notification and a read receipt when $firstName downloaded the app and reads this Truth.")
        builder.setPositiveButton("Get Read Receipt") { _, _ ->
            InAppPurchaseObject.getInstance(activity).getOneTruthReadReceipt(activity, MessagingFragmentMessageClickedWithMessageAlertDialogClosure1x1x1(this))
        }
        builder.setNegativeButton("Cancel", null)
        val alertDialog = builder.create()
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.tintColor))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.tintColor))
    }

    // Called with the purchase token of a bought read receipt; the server checks the purchase
    fun grantOneTruthReadReceipt(purchaseToken: String?) {
        val activity = activity as AppCompatActivity? ?: return
        // Without a token, no call is made.
        if (purchaseToken == null) return
        val data = readReceiptData() + ("purchaseToken" to purchaseToken)
        // The callback may run after the fragment is detached; in that case showErrorTitleMessage
        // returns without showing anything.
        SendMessageSingleton.getInstance(activity).functions.getHttpsCallable("grantOneTruthReadReceipt").call(data).continueWith { task ->
            if (task.isSuccessful) {
                // Success hides the system message.
                messagesAdapter?.showSystemMessage = false
                reloadRecyclerView()
                showErrorTitleMessage("Read Receipt", "You will get a notification when ${otherPersonName!!.split(" ")[0]} reads this Truth.", null)
            } else {
                // The function's error details are shown when they are a string.
                showErrorTitleMessage("Error", (task.exception as? FirebaseFunctionsException)?.details as String? ?: "Could not get the read receipt. Please try again.", null)
            }
        }
    }

    fun infoBtnPressed() {
        val activity = activity as AppCompatActivity? ?: return
        // Without a cached node, every field falls back to its default.
        val truth = RealTimeDatabaseSingleton.getInstance(activity).truthsDictionary[truth_identifier] ?: emptyMap<String, Any>()
        val statusUpdate = truth["s_u"] as Map<String, Any?>?
        val todaysCondition = truth["c"] as Map<String, Any?>?
        val closeTies = truth["c_t"] as Map<String, Any?>?
        val expirationTimeStamp = (todaysCondition?.get("e") as Number?)?.toDouble() ?: 0.0
        // The condition lasts a day; its sent date is written "year=month=day"
        val todaysConditionSentDate = todaysCondition?.let {
            // The sent day is one day of seconds before the expiry, in the device's time zone;
            // month and day are not zero-padded.
            val sent = java.time.Instant.ofEpochSecond(expirationTimeStamp.toLong() - 86400).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
            "${sent.year}=${sent.monthValue}=${sent.dayOfMonth}"
        }
        val userName = LoginSingleton.getInstance(activity).userDocSnapshot!!.data!!["name"] as String? ?: ""
        val createdDate = DateFormat.getDateInstance().format(Date((truthCreatedTime * 1000).toLong()))
        val truthTexts = if (isPlainChat) "Conversation started on $createdDate" else if (currentUserIsTruthCreator())
            "Truth sent from $userName to $otherPersonName on $createdDate" else "Truth sent from $otherPersonName to $userName on $createdDate"
        // Doubles travel as raw long bits, the way getDouble stores them. Close ties use 'b', this
        // account's key as stored, and the other account's key with '.' turned into '^'.
        val directions = MessagingFragmentDirections.actionMessagingFragmentToMessagingDetailFragment(truth_identifier, theOtherPersonAccountIdentifier!!,
            currentUserAccountIdentifier!!, currentUserIsTruthCreator(), java.lang.Double.doubleToRawLongBits(truthCreatedTime),
            truth["noop"] as String? ?: otherPersonName!!, java.lang.Double.doubleToRawLongBits(truthRating), justifications, file_urls.toTypedArray(),
            isSecondLayer, truthTexts, isPlatonic, isPlainChat, isReceiverAlsoOneOfYourAccounts,
            ((statusUpdate?.get("us") as List<*>?)?.map { it as String } ?: emptyList()).toTypedArray(), statusUpdate?.get("t") as String? ?: "",
            isUnread(statusUpdate), java.lang.Double.doubleToRawLongBits((todaysCondition?.get("c") as Number?)?.toDouble() ?: -1.0),
            java.lang.Double.doubleToRawLongBits(expirationTimeStamp), isUnread(todaysCondition) && expirationTimeStamp > System.currentTimeMillis() / 1000.0,
            closeTies?.get("b") == true, isReceiverAlsoOneOfYourAccounts, closeTies?.get(account_identifier) == true,
            closeTies?.get(theOtherPersonAccountIdentifier!!.replace(".", "^")) == true, todaysConditionSentDate)
        // The dot is hidden as the detail screen opens.
        infoUnreadDotView.visibility = View.GONE
        findNavController().navigate(directions)
    }

    fun showRecipientLeftTheConversationAlertIfNeeded() {
        if (!room_closed) return
        showErrorTitleMessage("${otherPersonName ?: "The recipient"} left the conversation", "Messages can no longer be sent in this conversation.", null)
    }

    fun showErrorTitleMessage(titleString: String, messageString: String, cancelBtnText: String?) {
        val activity = activity as AppCompatActivity? ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(titleString)
        builder.setMessage(messageString)
        builder.setNegativeButton(cancelBtnText ?: "OK", null)
        val alertDialog = builder.create()
        // Only the button closes the dialog.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.tintColor))
    }

    private fun isKeyboardShown(): Boolean {
        val rootView = view?.rootView ?: return false
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        // Example: a root 2000 px tall whose visible frame ends at 1300 hides 700 px, more than
        // 15% (300 px), so the keyboard counts as open.
        return rootView.height - visibleFrame.bottom > rootView.height * 0.15
    }

    // While a picker or the camera is in front the keyboard closes; the list keeps the height it had with the keyboard open
    fun keepMessageListHeightSameVirtualizingKeyboardOpen() {
        // Fixes the list at its current pixel height; onResume sets the height back after the
        // keyboard returns.
        messageList.layoutParams.height = messageList.height
        messageList.requestLayout()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored.
        val uri = when (requestCode) {
            PHOTO_LIBRARY_REQUEST_CODE -> data?.data
            CAMERA_REQUEST_CODE -> cameraImageURI
            else -> return
        }
        val showKeyboard = keyboardWasOpenBefore
        // The keyboard flag is consumed even when the pick is cancelled.
        keyboardWasOpenBefore = false
        if (resultCode != Activity.RESULT_OK || uri == null) return
        // A stream that cannot be opened ends the handling without a message.
        val bytes = requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Decodable images are re-encoded as JPEG at quality 80; bytes that cannot be decoded are
        // attached as they are.
        val jpegData = if (bitmap == null) bytes else ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        messageInput.addJustOneSetOthersNilAttachment(jpegData, null, null, showKeyboard, null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result counts.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            REQUEST_RECORD_AUDIO_PERMISSION -> if (granted) presentAudioRecordingControllerWink()
            REQUEST_LOCATION_PERMISSION -> if (granted) getCurrentLocation()
            REQUEST_DOWNLOADS_PERMISSION -> {
                val completion = requestDownloadsPermissionCompletion
                // Cleared before the call, so a completion that requests the permission again can
                // set a new one.
                requestDownloadsPermissionCompletion = null
                completion?.invoke(granted)
                // On a grant, the list is redrawn.
                if (granted) messagesAdapter?.notifyDataSetChanged()
            }
        }
    }

    fun getCurrentLocation() {
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Attaches 'latitude,longitude' and reopens the keyboard.
        fun attach(location: Location) = messageInput.addJustOneSetOthersNilAttachment(null, null, "${location.latitude},${location.longitude}", true, null)
        try {
            val providers = locationManager.getProviders(true)
            // The newest last known fix among the enabled providers is used.
            val lastLocation = providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            when {
                lastLocation != null -> attach(lastLocation)
                // Without one, a single update is requested from the first enabled provider on the
                // main looper.
                providers.isNotEmpty() -> locationManager.requestSingleUpdate(providers[0], { attach(it) }, Looper.getMainLooper())
                else -> showErrorTitleMessage("Error", "Could not get the current location. Please turn on location services.", null)
            }
        } catch (e: SecurityException) {
            // A missing location permission ends here.
            showErrorTitleMessage("Error", "Could not get the current location", null)
        }
    }

    fun presentAudioRecordingControllerWink() {
        // Already open, so there is nothing to do.
        if (recordAudioView.visibility == View.VISIBLE) return
        val activity = activity as AppCompatActivity
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(messageInput.messageInput.windowToken, 0)
        val density = resources.displayMetrics.density
        // Each opening gets fresh gesture state. A slide of 110 dp cancels and a slide of 90 dp
        // locks, which is 220 and 180 px at density 2.
        recordAudioView.findViewById<View>(R.id.recordAudioBtn)!!.setOnTouchListener(MessagingFragmentRecordAudioTouchListener(AtomicReference(false), AtomicReference(false),
            AtomicReference(-1), AtomicReference(false), this, PointF(), 110.0 * density, 90.0 * density, ViewConfiguration.get(activity).scaledTouchSlop.toDouble(),
            AtomicReference(0f), AtomicReference(false), resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL, true,
            AtomicReference(false), AtomicReference(false), AtomicReference(0f), AtomicReference(0f)))
        recordTimeLabel.text = "Hold to record"
        recordStopBtn.visibility = View.GONE
        updateRecordAudioViewVisibility(true)
    }

    fun updateRecordAudioViewVisibility(visible: Boolean) {
        recordAudioView.visibility = if (visible) View.VISIBLE else View.GONE
        // The list runs a 250 ms animation given the new visibility.
        val animation = MessagingFragmentRecordAudioViewLayoutAnimation(AtomicReference(true), this, AtomicReference(visible))
        animation.duration = 250
        messageList.startAnimation(animation)
    }

    fun startAudioRecording(): Boolean {
        // Only one recording runs at a time.
        if (audioRecorder != null) return false
        // Every recording reuses recording.m4a in the cache directory.
        val file = File(requireContext().cacheDir, "recording.m4a")
        return try {
            // MediaRecorder needs this order: source, format, encoder, file, prepare, start.
            MediaRecorder().also { audioRecorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            audioRecordingFile = file
            recordTimeLabel.text = "Recording. Slide left to cancel, up to lock"
            true
        } catch (e: Exception) {
            // A failed start releases the recorder and returns false, which handleTouch keeps as
            // not recording.
            audioRecorder?.release()
            audioRecorder = null
            showErrorTitleMessage("Error", "Could not record audio", null)
            false
        }
    }

    // Locked recordings continue after the finger is lifted until the stop button
    fun lockAudioRecording() {
        recordTimeLabel.text = "Recording"
        recordStopBtn.visibility = View.VISIBLE
    }

    // Ends the recording and puts it into the input bar when it is kept
    fun stopAudioRecording(keep: Boolean) {
        val recorder = audioRecorder
        // Cleared first, so a later call finds no recorder.
        audioRecorder = null
        var recorded = keep
        try {
            // stop throws when nothing usable was recorded, and the recording is then dropped.
            recorder?.stop()
        } catch (e: Exception) {
            recorded = false
        } finally {
            recorder?.release()
        }
        val file = audioRecordingFile
        audioRecordingFile = null
        // Only a non-empty file is attached; the file is deleted either way.
        if (recorded && file != null && file.exists() && file.length() > 0) {
            messageInput.addJustOneSetOthersNilAttachment(null, file.readBytes(), null, true, null)
        }
        file?.delete()
        updateRecordAudioViewVisibility(false)
    }

    fun copyTo(source: File, destination: File) {
        // Overwrites the destination; both streams are closed afterwards.
        source.inputStream().use { input -> destination.outputStream().use { output -> input.copyTo(output) } }
    }

    // Full-screen viewer over every image, gif and audio of the conversation, opened at the given one
    private fun openFullScreenAttachment(dictionary: Map<String, Any>) {
        val activity = activity as AppCompatActivity
        val sendMessageSingleton = SendMessageSingleton.getInstance(activity)
        // History first, then the shown messages; location URLs are left out.
        val mediaMessages = (historyItems + messages).filter {
            it["imageData"] != null || it["soundData"] != null || (it["u"] as String?)?.let { u -> !sendMessageSingleton.isThisULocation(u) } == true
        }
        // Each index becomes the attachment's photo index and the name of its audio file.
        val attachments = mediaMessages.mapIndexed { index, message ->
            val u = message["u"] as String?
            val attachment = if (u != null && u.contains(".gif", true)) Attachment("").apply { setGif(true); setGifUrlString(u) } else Attachment(u ?: "")
            (message["imageData"] as String?)?.let { attachment.setImageData(Base64.decode(it, Base64.DEFAULT)) }
            (message["soundData"] as String?)?.let {
                // Local audio bytes are written to cachedAudios/<index>.m4a, overwriting any older
                // file with the same index.
                val soundFile = File(File(activity.cacheDir, "cachedAudios").apply { mkdirs() }, "$index.m4a")
                soundFile.writeBytes(Base64.decode(it, Base64.DEFAULT))
                attachment.setSoundLocalUrl(soundFile.absolutePath)
            }
            attachment.setPhotoIndex(index)
            attachment
        }
        val identifier = identifierOf(dictionary)
        // An attachment that is not found opens at the first page.
        val position = maxOf(mediaMessages.indexOfFirst { identifierOf(it) == identifier }, 0)
        if (attachments.isEmpty()) return
        downloadedPhotos = attachments
        overlayView = setupOverlayView(attachments, position)
        // loadAttachment fills each page; closing the viewer releases every player.
        viewer = StfalconImageViewer.Builder(activity, attachments) { photoView, attachment -> loadAttachment(photoView, attachment) }
            .withDismissListener {
                viewer = null
                stopAllPlayers()
            }
            .withStartPosition(position)
            .withImageChangeListener { overlayView?.update(attachments[it], attachments.size) }
            .withHiddenStatusBar(false)
            .withOverlayView(overlayView)
            .withImagesMargin(Math.round(16.8f * resources.displayMetrics.density))
            .show()
    }

    private fun loadAttachment(photoView: PhotoView?, attachment: Attachment) {
        val view = photoView ?: return
        val activity = activity as AppCompatActivity? ?: return
        val sendMessageSingleton = SendMessageSingleton.getInstance(activity)
        // The player and spinner are reset before the page is filled.
        view.player = null
        view.spinner.visibility = View.GONE
        val url = attachment.url
        // Order of checks: local image bytes, then gif, then audio, else a remote image.
        if (attachment.imageData != null) {
            view.imageView.setImageBitmap(BitmapFactory.decodeByteArray(attachment.imageData, 0, attachment.imageData.size))
        } else if (attachment.isGif) {
            Glide.with(activity).asGif().load(attachment.gifUrlString).diskCacheStrategy(DiskCacheStrategy.DATA).into(view.imageView)
        } else if (attachment.soundLocalUrl != null || url.contains(".m4a", true)) {
            // Audio is either local or an .m4a URL; its download URL maps to a local file path.
            val downloadURL = sendMessageSingleton.fullUrlGivenSubURL(url, truth_identifier)
            val path = attachment.soundLocalUrl ?: sendMessageSingleton.soundFileLocalPathGivenDownloadURL(downloadURL, activity)
            val file = File(path)
            if (file.exists()) {
                // One prepared player per path, created the first time the page is shown.
                val player = audioPlayers.getOrPut(path) { MediaPlayer().apply { setDataSource(path); prepare() } }
                view.imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.audio_file_image))
                attachment.setSoundLocalUrl(path)
                view.player = player
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Without the storage permission, the pages reload once it is granted.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_DOWNLOADS_PERMISSION)
                requestDownloadsPermissionCompletion = { granted -> if (granted) viewer?.updateImages(downloadedPhotos) }
            } else {
                // Otherwise DownloadManager fetches the file into that path while the spinner
                // shows, and the download id is kept on the attachment.
                view.spinner.visibility = View.VISIBLE
                val request = DownloadManager.Request(Uri.parse(downloadURL)).setTitle("Dummy File").setDescription("Downloading")
                    .setDestinationUri(Uri.fromFile(file)).setAllowedOverMetered(true).setAllowedOverRoaming(true)
                attachment.setSoundDownloadID((activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request))
            }
        } else {
            val downloadURL = sendMessageSingleton.fullUrlGivenSubURL(url, truth_identifier)
            val localFile = File(sendMessageSingleton.imageFileLocalPathGivenDownloadURL(downloadURL, activity))
            // A cached local copy is used when present; Glide keeps the fetched data on disk.
            Glide.with(activity).load(if (localFile.exists()) localFile else downloadURL).diskCacheStrategy(DiskCacheStrategy.DATA).into(view.imageView)
        }
    }

    private fun setupOverlayView(attachments: List<Attachment>, startPosition: Int): AttachmentOverlayView {
        val overlay = AttachmentOverlayView(activity as AppCompatActivity)
        // The overlay starts on the attachment that was opened.
        overlay.update(attachments[startPosition], attachments.size)
        // Share opens Copy, Save and Share options; the save option is hidden for audio.
        overlay.onShareClick = { attachment ->
            val bottomOptions = ModalBottomSheet3Options()
            bottomOptions.firstOptionTitle = "Copy"
            bottomOptions.secondOptionTitle = if (attachment.soundLocalUrl != null) "Save to Files" else "Save to Photos"
            bottomOptions.thirdOptionTitle = "Share"
            bottomOptions.hideSecondOption = attachment.soundLocalUrl != null
            bottomOptions.bottomSheetOnClickListener = MessagingFragmentAttachmentShareOptionsListener(bottomOptions, this, attachment)
            showingBottomSheet = true
            bottomOptions.show((activity as AppCompatActivity).supportFragmentManager, ModalBottomSheet3Options.TAG)
        }
        overlay.onCloseClick = { viewer?.close() }
        return overlay
    }

    private fun stopAllPlayers() {
        // Stops and releases every player, then forgets them all.
        for (player in audioPlayers.values) {
            if (player.isPlaying) player.stop()
            player.release()
        }
        audioPlayers.clear()
    }

    companion object {
        // Added to "tw" (and for uploads to "t") so the states sort after every real time: sending < uploading < sent unknown < failed
        val SENDING_BEGINNING_INDEX = 10000000000.0
        /**
         * The bands hold only while real times stay below 10000000000 seconds, so that t %
         * SENDING_BEGINNING_INDEX returns the time in every band.
         */
        val UPLOADING_BEGINNING_INDEX = 20000000000.0
        val SENT_UNKNOWN_BEGINNING_INDEX = 30000000000.0
        val FAILED_TO_SEND_BEGINNING_INDEX = 40000000000.0
        /**
         * Request code shared by the send flow and the viewer's storage requests.
         */
        val REQUEST_DOWNLOADS_PERMISSION = 105
        /**
         * Number of delivered messages kept outside the history when loading.
         */
        private const val MAXIMUM_MESSAGES_BEFORE_HISTORY = 50
        /**
         * Fields copied from the database node into a message.
         */
        private val MESSAGE_KEYS = setOf("m", "t", "tw", "s", "u", "a_p", "reply", "agreed", "disagreed_rating", "t_a_s", "total_file_memory")

        // Hold-to-record gesture on the record button: slide left to cancel, slide up to lock, lift to keep the recording
        fun handleTouch(isRecording: AtomicReference<Boolean?>, isCancelled: AtomicReference<Boolean?>, activePointerId: AtomicReference<Int?>,
                        isLocked: AtomicReference<Boolean?>, fragment: MessagingFragment, downPoint: PointF, cancelDistance: Double, lockDistance: Double,
                        touchSlop: Double, startTime: AtomicReference<Float?>, isDragging: AtomicReference<Boolean?>, isRtl: Boolean, vibrates: Boolean,
                        isHorizontalDrag: AtomicReference<Boolean?>, isVerticalDrag: AtomicReference<Boolean?>, translationX: AtomicReference<Float?>,
                        translationY: AtomicReference<Float?>, view: View?, event: MotionEvent?): Boolean {
            // Without a view or an event, the touch is not handled.
            if (view == null || event == null) return false
            fun resetTranslation() {
                translationX.set(0f)
                translationY.set(0f)
                view.translationX = 0f
                view.translationY = 0f
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // On a down event the gesture state is reset, the start point and time are
                    // recorded, the device vibrates and recording is attempted.
                    activePointerId.set(event.getPointerId(0))
                    downPoint.set(event.rawX, event.rawY)
                    listOf(isCancelled, isLocked, isDragging, isHorizontalDrag, isVerticalDrag).forEach { it.set(false) }
                    // The start time is kept in seconds of uptime.
                    startTime.set(SystemClock.uptimeMillis() / 1000f)
                    if (vibrates) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    isRecording.set(fragment.startAudioRecording())
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves count only while recording, while unlocked and while the first pointer
                    // is still down.
                    if (isRecording.get() != true || isLocked.get() == true || event.findPointerIndex(activePointerId.get() ?: -1) < 0) return true
                    // dx is mirrored in right-to-left layouts, so sliding toward the cancel side
                    // is negative in both directions.
                    val dx = (event.rawX - downPoint.x) * (if (isRtl) -1 else 1)
                    val dy = event.rawY - downPoint.y
                    // The axis is fixed once, after the touch slop is passed, by the larger
                    // component: dx -30 with dy -10 is horizontal.
                    if (isDragging.get() != true && Math.hypot(dx.toDouble(), dy.toDouble()) > touchSlop) {
                        isDragging.set(true)
                        isHorizontalDrag.set(abs(dx) >= abs(dy))
                        isVerticalDrag.set(abs(dx) < abs(dy))
                    }
                    // The button follows only drags toward the cancel side or upward.
                    if (isHorizontalDrag.get() == true) translationX.set(min(dx, 0f) * (if (isRtl) -1 else 1))
                    if (isVerticalDrag.get() == true) translationY.set(min(dy, 0f))
                    view.translationX = translationX.get()!!
                    view.translationY = translationY.get()!!
                    // Example at density 2: a horizontal drag beyond 220 px cancels, and an upward
                    // drag beyond 180 px locks.
                    if (isHorizontalDrag.get() == true && -min(dx, 0f) > cancelDistance) {
                        isCancelled.set(true)
                        isRecording.set(false)
                        resetTranslation()
                        fragment.stopAudioRecording(false)
                    } else if (isVerticalDrag.get() == true && -min(dy, 0f) > lockDistance) {
                        isLocked.set(true)
                        resetTranslation()
                        fragment.lockAudioRecording()
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    resetTranslation()
                    // A locked or cancelled recording is left alone here; a locked one ends with
                    // the stop button.
                    if (isRecording.get() == true && isLocked.get() != true) {
                        isRecording.set(false)
                        // Touches too short to hold a recording are dropped
                        fragment.stopAudioRecording(isCancelled.get() != true && SystemClock.uptimeMillis() / 1000f - startTime.get()!! >= 0.5f)
                    }
                }
            }
            // Every event is consumed.
            return true
        }
    }
}
