/*
 * Drives the messaging screens end to end under Robolectric. Every test signs in with the preview
 * account through signInAndStartMain, seeds one conversation with FRIEND through seedConversation,
 * and opens it with openConversation, always in that order. It then checks the screen text, the
 * recorded sendMessage and sendReadReceipt calls, stored preferences and Realtime Database values.
 * setNetwork switches connectivity between steps to push messages onto the failed or queued paths.
 * Message maps carry ciphertext in m, so assertions decrypt it with the same pair secret the
 * seeding used.
 */
package com.evdato

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.NetworkInfo
import android.widget.EditText
import com.evdato.singletons.SendMessageSingleton
import org.junit.Assert.assertFalse
import android.net.ConnectivityManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import android.net.NetworkCapabilities
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import org.robolectric.RuntimeEnvironment
import com.evdato.singletons.CryptLib
import com.evdato.singletons.LoginSingleton
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * ME is the signed-in preview account and FRIEND the other participant; database keys spell the
 * same addresses with ^ in place of each dot.
 */
const val ME = "preview.account@mail.example"
const val FRIEND = "friend@mail.example"
/**
 * Identifier of the seeded conversation, built from both accounts in their ^ form. It keys the t
 * and t_l database nodes, the conversation's preferences file name and the first navigation
 * argument.
 */
const val TRUTH = "preview^account@mail^example=friend@mail^example=1700000000"


/**
 * Collects the text of every TextView depth-first under view, view included; other leaf views add
 * nothing. So contains matches a whole TextView's text, while checks using any with in can match
 * part of one.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

// Signs in through LoginActivity's app preview button, then starts MainActivity as the button's closure does
fun signInAndStartMain(): MainActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.appPreviewBtnPressed(View(login))
    idle()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

// A conversation the signed-in preview account created with FRIEND: its last message in the Realtime Database, its messages in its preferences
fun seedConversation(vararg friendTexts: String) {
    val context = RuntimeEnvironment.getApplication()
    // Same call as chatSecret, so decrypt can read back everything encrypted here.
    val secret = LoginSingleton.getInstance(context).existingThreatMessagesWithTwo(ME, FRIEND)
    // Each text becomes one message: m is its ciphertext under a fresh random IV, t and tw are
    // both 1700000100.0 plus its index (two texts give 1700000100.0 and 1700000101.0), and s is
    // false.
    val messages = friendTexts.mapIndexed { i, text ->
        mapOf("m" to CryptLib.getInstance().encryptPlainTextWithRandomIV(text, secret), "t" to 1700000100.0 + i, "tw" to 1700000100.0 + i, "s" to false)
    }
    SendMessageSingleton.getInstance(context).sharedPreferences.remove(TRUTH) // the singleton outlives an earlier test's preferences
    // commit writes synchronously, so the full message list is stored before the fragment opens,
    // while only the last message goes to the database below.
    context.getSharedPreferences("2131951671$TRUTH", Context.MODE_PRIVATE).edit().putString("messages", Gson().toJson(messages)).commit()
    val account = FirebaseDatabase.getInstance().reference.child("preview^account@mail^example")
    // The conversation's m node holds the last message plus u_c 0 and o_a_i FRIEND; the
    // read-receipt test later overwrites this node with u_c 1.
    account.child("t/$TRUTH/m").setValue(messages.last() + mapOf("u_c" to 0L, "o_a_i" to FRIEND))
    // n_e starts true so the details test can see the switch turn it to false.
    account.child("t/$TRUTH/n_e").setValue(true)
    account.child("t_l/$TRUTH").setValue(true)
    idle()
}

fun openConversation(main: MainActivity): MessagingFragment {
    // Arguments are positional: TRUTH, two nulls, the account key, the display name Friend that
    // the details test looks for, then five false flags.
    main.findNavController(R.id.nav_host_fragment).navigate(R.id.messagingFragment,
        MessagingFragmentArgs(TRUTH, null, null, "preview^account@mail^example", "Friend", false, false, false, false, false).toBundle())
    idle()
    // The cast throws ClassCastException if navigation left another fragment visible.
    return main.currentVisibleFragment() as MessagingFragment
}

/**
 * Reads one value once. The listener stores snapshot.value in a local, so the result is null both
 * for a missing node and when onDataChange has not run by the time idle() returns; onCancelled
 * leaves null too.
 */
fun rtdbValue(path: String): Any? {
    var value: Any? = null
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return value
}

// Online with the internet capability InternetStatus reads, or offline with null
fun setNetwork(info: NetworkInfo?) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setActiveNetworkInfo(info)
    // Capabilities are attached only when going online, to the active network; passing null clears
    // the active network info and leaves any capabilities set earlier untouched.
    if (info != null) shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

fun chatSecret() = LoginSingleton.getInstance(RuntimeEnvironment.getApplication()).existingThreatMessagesWithTwo(ME, FRIEND)
/**
 * The cast makes decrypt throw for a missing or non-string m.
 */
fun decrypt(m: Any?): String = CryptLib.getInstance().decryptCipherTextWithRandomIV(m as String, chatSecret())
/**
 * Returns the arguments of the most recent calls entry with this name; last throws
 * NoSuchElementException when none matches.
 */
fun lastCall(name: String) = FirebaseFunctions.getInstance().calls.last { it.first == name }.second as Map<*, *>
/**
 * Reads tw as a Double whatever numeric type was stored, so it compares directly with the
 * MessagingFragment index constants.
 */
fun tw(message: Map<String, Any>) = (message["tw"] as Number).toDouble()

/**
 * Clicks send even for empty text, which the location test uses to send only the attached
 * location.
 */
fun send(main: MainActivity, fragment: MessagingFragment, text: String) {
    fragment.messageInput.messageInput.setText(text)
    main.findViewById<View>(R.id.messageSendButton).performClick()
    idle()
}

// Taps the failed message showing this text, then one button of its Retry / Edit and Retry / Delete sheet
fun pressFailedMessageOption(main: MainActivity, fragment: MessagingFragment, text: String, button: Int) {
    val list = fragment.messageList
    (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }.performClick()
    idle()
    (main.supportFragmentManager.findFragmentByTag(ModalBottomSheet3Options.TAG) as ModalBottomSheet3Options).dialog!!.findViewById<View>(button).performClick()
    idle()
}

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @Test
    fun conversationShowsDecryptedMessagesAndSendsText() {
        val main = signInAndStartMain()
        seedConversation("Hello from friend")
        val fragment = openConversation(main)
        // The seeded text is stored only as ciphertext, so seeing it proves the fragment decrypted
        // with the same pair secret.
        assertTrue(texts(fragment.requireView()).contains("Hello from friend"))

        send(main, fragment, "My reply")
        val sent = lastCall("sendMessage")
        assertEquals("My reply", decrypt(sent["m"]))
        assertEquals(listOf(TRUTH, ME, FRIEND), listOf(sent["truth_identifier"], sent["sender_account_identifier"], sent["receiver_account_identifier"]))
        // The local copy is matched by identical ciphertext, and its tw must lie below
        // SENDING_BEGINNING_INDEX.
        assertTrue(tw(fragment.messages.single { it["m"] == sent["m"] }) < MessagingFragment.SENDING_BEGINNING_INDEX)
        assertTrue(texts(fragment.requireView()).contains("My reply"))
    }

    @Test
    fun detailsShowOtherPersonAndNotificationsSwitchWritesRealtimeDatabase() {
        val main = signInAndStartMain()
        seedConversation("Hi")
        openConversation(main).requireView().findViewById<View>(R.id.infoBtn).performClick()
        idle()
        val detail = main.currentVisibleFragment() as MessagingDetailFragment
        // Reapplying the active info adds the internet capability before the switch is toggled.
        setNetwork(main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        assertTrue(texts(detail.requireView()).any { "Friend" in it })
        // Unchecking raises a confirmation dialog; the n_e write checked below follows its
        // positive button.
        detail.notificationsSwitch.isChecked = false
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // n_e was seeded true, so false here can only come from the confirmed switch change.
        assertEquals(false, rtdbValue("preview^account@mail^example/t/$TRUTH/n_e"))
    }

    @Test
    fun sendWithoutConnectionShowsFailedThenRetryEditAndDelete() {
        val main = signInAndStartMain()
        seedConversation("Are you there?")
        val fragment = openConversation(main)
        // Saved before going offline so the same network can be restored later.
        val online = main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        setNetwork(null)
        for (text in listOf("Retry me", "Edit me", "Delete me")) send(main, fragment, text)
        // All three sends fail offline, and each failed copy's tw lies above
        // FAILED_TO_SEND_BEGINNING_INDEX.
        assertEquals(3, fragment.failedToSendMessages.count { tw(it) > MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX })
        assertTrue(texts(fragment.requireView()).contains("Failed to Send. Tap to Edit, Retry, or Delete."))
        setNetwork(online)
        // Retry resends the unchanged text through sendMessage.
        pressFailedMessageOption(main, fragment, "Retry me", R.id.firstBtn)
        assertEquals("Retry me", decrypt(lastCall("sendMessage")["m"]))
        pressFailedMessageOption(main, fragment, "Edit me", R.id.secondBtn)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.editText)!!.setText("Edited")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Edited", decrypt(lastCall("sendMessage")["m"]))
        pressFailedMessageOption(main, fragment, "Delete me", R.id.thirdBtn)
        // Delete sends nothing and drops the message. Sorting makes the check independent of list
        // order, leaving the seeded message and the two resent ones.
        assertEquals(listOf("Are you there?", "Edited", "Retry me"), fragment.messages.map { decrypt(it["m"]) }.sorted())
        assertTrue(fragment.messages.all { tw(it) < MessagingFragment.SENDING_BEGINNING_INDEX })
        // The failed list in the conversation's preferences file ends as an empty JSON array.
        assertEquals("[]", main.getSharedPreferences("2131951671$TRUTH", Context.MODE_PRIVATE).getString("failedToSendMessages", null))
        assertFalse(texts(fragment.requireView()).any { "Delete me" in it || "Failed to Send" in it })
    }

    @Test
    fun messageFailingAfterTheConversationClosedIsKeptAsFailed() {
        val main = signInAndStartMain()
        seedConversation("Hi")
        val fragment = openConversation(main)
        setNetwork(null)
        fragment.messageInput.messageInput.setText("Sent while leaving")
        main.findViewById<View>(R.id.messageSendButton).performClick()
        // No idle() runs between the send click and popBackStack, so the send completes only after
        // the conversation has closed.
        main.findNavController(R.id.nav_host_fragment).popBackStack()
        // Runs the nav host's pending child transactions so the popped fragment is gone before
        // idle().
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()
        idle()
        // A new MessagingFragment instance must restore the failed message from storage, since the
        // earlier instance was popped.
        assertEquals(listOf("Sent while leaving"), openConversation(main).failedToSendMessages.map { decrypt(it["m"]) })
    }

    @Test
    fun newLastMessageFromOtherPersonAppearsAndIsMarkedRead() {
        val main = signInAndStartMain()
        seedConversation("Hi")
        val fragment = openConversation(main)
        val online = main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        setNetwork(online)
        // Queued read receipts live in LoginSingleton's preferences as a JSON object keyed by
        // conversation identifier.
        val loginPreferences = LoginSingleton.getInstance(main).sharedPreferences!!
        fun pendingReadReceipts() = Gson().fromJson(loginPreferences.getString("pendingLastReadMessageSends", ""), Map::class.java) as Map<*, *>
        // As the server writes the other person's message: the conversation's last message with one unread
        fun serverWrites(text: String, t: Double): String {
            // tw equals t, and the identifier is computed from this map without the u_c and o_a_i
            // fields the database node also gets.
            val message = mapOf<String, Any>("m" to CryptLib.getInstance().encryptPlainTextWithRandomIV(text, chatSecret()), "t" to t, "tw" to t, "s" to false)
            FirebaseDatabase.getInstance().reference.child("preview^account@mail^example/t/$TRUTH/m").setValue(message + mapOf("u_c" to 1L, "o_a_i" to FRIEND))
            idle()
            assertTrue(texts(fragment.requireView()).contains(text))
            // u_c was written as 1, so 0 shows the open fragment reset the unread count after
            // displaying the message.
            assertEquals(0L, rtdbValue("preview^account@mail^example/t/$TRUTH/m/u_c"))
            return SendMessageSingleton.getInstance(main).messageIdentifierGivenMessageDictionary(message)
        }
        val first = serverWrites("New from friend", 1700000200.0)
        // Online, the receipt is sent at once with the new message's identifier and nothing stays
        // queued.
        assertEquals(first, lastCall("sendReadReceipt")["message_identifier"])
        assertTrue(pendingReadReceipts().isEmpty())

        setNetwork(null)
        val second = serverWrites("Are you reading?", 1700000300.0)
        // Offline, the receipt is queued under TRUTH instead of sent.
        assertEquals(second, (pendingReadReceipts()[TRUTH] as Map<*, *>)["message_identifier"])
        setNetwork(online)
        // The connectivity broadcast makes the queued receipt go out, after which the queue must
        // be empty.
        main.application.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idle()
        assertEquals(second, lastCall("sendReadReceipt")["message_identifier"])
        assertTrue(pendingReadReceipts().isEmpty())
    }

    @Test
    fun attachmentsSheetSendsCurrentLocation() {
        val main = signInAndStartMain()
        seedConversation("Where are you?")
        val fragment = openConversation(main)
        setNetwork(main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        // Fine location is granted and GPS reports a last known fix, so the location button has a
        // position to attach.
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = main.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.5; longitude = 2.25; time = 1 })
        main.findViewById<View>(R.id.attachmentButton).performClick()
        idle()
        (main.supportFragmentManager.findFragmentByTag(ModalBottomSheet.TAG) as ModalBottomSheet).dialog!!.findViewById<View>(R.id.locationBtn).performClick()
        idle()
        send(main, fragment, "")
        // The location arrives in u as latitude,longitude: 48.5 and 2.25 become 48.5,2.25.
        assertEquals("48.5,2.25", lastCall("sendMessage")["u"])
        assertTrue(fragment.messages.any { it["u"] == "48.5,2.25" && tw(it) < MessagingFragment.SENDING_BEGINNING_INDEX })
    }
}
