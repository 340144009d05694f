/*
 * Robolectric tests of the message list and the New sheet for a phone-number account, with their
 * own sign-in and conversation seeding. Each conversation is written to the Realtime Database
 * under the account's node and to its own shared-preferences file. MainActivity is then started
 * from the intent that LoginActivity starts. The tests cover list rows, search, plain chats by
 * e-mail and by phone, starting or requesting truths, listener cleanup, and the alert shown when
 * the truth list listener is cancelled.
 */
package com.evdato

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.evdato.singletons.CryptLib
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

// Tests share the signed-in account's conversations and run in name order: the plain chat, the newest, comes after the list test
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MessageListTest {
    private val me = "15550000001"
    /**
     * Does the same as the top-level idle, running every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Unlike the shared signIn, this always goes through a verification code for me and calls
     * nothing on LoginSingleton. It then sets the document's name to "Me".
     */
    private fun signIn() {
        val functions = FirebaseFunctions.getInstance()
        functions.getHttpsCallable("getVerificationCode").call(mapOf("account_identifier" to me))
        idle()
        val code = ShadowLog.getLogsForTag("FirebaseFunctions").last().msg.substringAfterLast(": ")
        val result = functions.getHttpsCallable("confirmVerificationCode").call(mapOf("account_identifier" to me, "verification_code" to code))
        idle()
        // The custom token comes from the confirm call's result map.
        FirebaseAuth.getInstance().signInWithCustomToken((result.result.data as Map<*, *>)["custom_token"] as String)
        FirebaseFirestore.getInstance().collection("users").document(me).update(mapOf("name" to "Me"))
        idle()
    }

    // The conversation's last message in the Realtime Database, and in its preferences as its chat keeps it; returns the encrypted text
    private fun seedConversation(other: String, name: String, text: String, unread: Long, time: Double): String {
        // The conversation identifier joins both accounts and a fixed number with "=", e.g.
        // 15550000001=15550000002=1700000000.
        val truth = "$me=$other=1700000000"
        // The key for the pair comes from LoginSingleton, so the app can decrypt the seeded text.
        val key = LoginSingleton.getInstance(RuntimeEnvironment.getApplication()).existingThreatMessagesWithTwo(me, other)
        val m = CryptLib.getInstance().encryptPlainTextWithRandomIV(text, key)
        // The preferences file name is that number followed by the conversation identifier. Its
        // cached messages list holds this one message with its time.
        RuntimeEnvironment.getApplication().getSharedPreferences("2131951671$truth", Context.MODE_PRIVATE).edit().putString("sender_identifier", me)
            .putString("receiver_identifier", other).putString("messages", Gson().toJson(listOf(mapOf("m" to m, "t" to time, "tw" to time, "s" to false)))).commit()
        val ref = FirebaseDatabase.getInstance().reference.child(me)
        // The t_l entry lists the conversation, and the t node holds its data, with u_c taking the
        // unread argument.
        ref.child("t_l/$truth").setValue(true)
        ref.child("t/$truth").setValue(mapOf("o_a_i" to other, "r_c" to false, "noop" to name, "lrmoop" to "", "n_e" to false, "a_u" to false,
            "m" to mapOf("m" to m, "tw" to time, "t_t" to 0L, "u_c" to unread)))
        return m
    }

    private fun startMain(): MainActivity {
        signIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        // MainActivity is built from the intent that LoginActivity started.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get().also { idle() }
    }

    @Test
    fun listShowsSeededConversationsAndSearchNarrowsItToNamesAndFoundMessages() {
        val main = startMain()
        setNetwork(main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        val noon = seedConversation("15550000002", "Bob", "See you at noon", 2, 1700000200.0)
        seedConversation("15550000003", "Carol", "Thanks!", 0, 1700000100.0)
        // One second on the looper clock lets both conversations load and the list lay out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val fragment = main.currentVisibleFragment() as MessageListFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.my_recycler_view)
        fun row(i: Int, id: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id)
        // Bob's time, 1700000200, is later than Carol's, 1700000100, so he is in row 0. His unread
        // count of 2 shows the dot, and Carol's count of 0 hides it.
        assertEquals("Bob", (row(0, R.id.nameTextView) as TextView).text.toString())
        assertEquals("See you at noon", (row(0, R.id.messagePreview) as TextView).text.toString())
        assertEquals(View.VISIBLE, row(0, R.id.unreadDotView).visibility)
        assertEquals("Thanks!", (row(1, R.id.messagePreview) as TextView).text.toString())
        assertEquals(View.GONE, row(1, R.id.unreadDotView).visibility)
        assertEquals("Messages (2)", main.titleView.text.toString())
        // "car" finds "Carol", so the name match ignores at least the case of the first letter.
        fragment.searchBar.setText("car")
        idle()
        assertEquals(listOf("Carol"), fragment.truthsSearchArray.map { it["noop"] })
        // No name has "noon": the MESSAGES header, then Bob's found message, which opens his chat at that message
        fragment.searchBar.setText("noon")
        idle()
        // Row 0 is the header, and clicking it leaves the list in place.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertTrue(main.currentVisibleFragment() is MessageListFragment)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        val chat = main.currentVisibleFragment() as MessagingFragment
        assertEquals("$me=15550000002=1700000000", chat.truth_identifier)
        // The message identifier is the message time, then "_r_", then the first 20 characters of
        // the encrypted text.
        assertEquals("1700000200_r_" + noon.take(20), MessagingFragmentArgs.fromBundle(chat.requireArguments()).showSearchIconMessageIdentifier)
    }

    // The New sheet's plain chat option (by phone or e-mail) with its entry confirmed
    private fun startPlainChat(main: MainActivity, option: Int, entry: String) {
        // The option id picks the sheet button: secondBtn for phone and thirdBtn for e-mail in
        // these tests.
        main.newBtn.performClick()
        idle()
        (main.supportFragmentManager.findFragmentByTag(ModalBottomSheet3Options.TAG) as DialogFragment).dialog!!.findViewById<View>(option).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.editText)!!.setText(entry)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun plainChatByEmailShowsInTheListAndOpensWithNoBubbleAndSendsText() {
        val main = startMain()
        setNetwork(main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        startPlainChat(main, R.id.thirdBtn, "wes.ong@mail.example")
        // An e-mail with no account still gets a chat, listed first under the address.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains("does not have account with us yet"))
        val list = (main.currentVisibleFragment() as MessageListFragment).requireView().findViewById<RecyclerView>(R.id.my_recycler_view)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("wes.ong@mail.example", row.findViewById<TextView>(R.id.nameTextView).text.toString())
        row.performClick()
        idle()
        val chat = main.currentVisibleFragment() as MessagingFragment
        // A new plain chat starts with no messages.
        assertEquals(0, chat.messageList.adapter!!.itemCount)
        send(main, chat, "Hi Wes")
        // The sendMessage call goes to the chat's own conversation identifier.
        assertEquals(chat.truth_identifier, lastCall("sendMessage")["truth_identifier"])
    }

    @Test
    fun newSheetOpensTruthActivityOrRequestsTruth() {
        val main = startMain()
        // Presses the sheet's first button, picks list item option, types entry and confirms.
        fun choose(option: Int, entry: String) {
            main.newBtn.performClick()
            idle()
            (main.supportFragmentManager.findFragmentByTag(ModalBottomSheet3Options.TAG) as DialogFragment).dialog!!.findViewById<View>(R.id.firstBtn).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0L)
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.editText)!!.setText(entry)
            clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        }
        // Options 0 and 1 start TruthActivity for sending: the phone number is kept as digits and
        // the e-mail is lowercased.
        for ((option, entry, receiver) in listOf(Triple(0, "+1 555 000 0009", "15550000009"), Triple(1, "New.Person@mail.example", "new.person@mail.example"))) {
            choose(option, entry)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(TruthActivity::class.java.name, intent.component!!.className)
            assertEquals(receiver, intent.getStringExtra("receiver_identifier"))
            assertTrue(intent.getBooleanExtra("isSending", false))
        }
        // Options 2 and 3 request a truth instead, and the requests are recorded in this order.
        choose(2, "+1 555 000 0008")
        choose(3, "asked@mail.example")
        assertEquals(listOf("15550000008", "asked@mail.example"), FirebaseFunctions.getInstance().calls
            .filter { it.first == "requestTruth" }.map { (it.second as Map<*, *>)["receipient_account_identifier"] })
    }

    @Test
    fun plainChatByPhoneInvitesEvenWithNoSmsApp() {
        val main = startMain()
        setNetwork(main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        // With checkActivities on, starting an activity that nothing can handle throws, as it
        // would with no SMS app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        startPlainChat(main, R.id.secondBtn, "+1 555 000 0007")
        assertEquals("Invite", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The invite must end with the dialog closed rather than a crash.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun truthListedAgainBeforeItsDataArrivesIsLeftWithNoListenerBehind() {
        startMain()
        val ref = FirebaseDatabase.getInstance().reference.child(me)
        // Both conversations are listed, but only the first gets data before all three paths are
        // removed in a single update.
        val (first, second) = listOf("15550000005", "15550000006").map { "$me=$it=1700000000" }
        ref.child("t_l/$first").setValue(true)
        idle()
        ref.child("t_l/$second").setValue(true)
        idle()
        ref.child("t/$first").setValue(mapOf("o_a_i" to "15550000005", "n_e" to false))
        idle()
        ref.updateChildren(mapOf("t_l/$first" to null, "t/$first" to null, "t_l/$second" to null))
        idle()
        // The first conversation must be gone from the dictionary once its list entry is removed.
        assertFalse(RealTimeDatabaseSingleton.getInstance(RuntimeEnvironment.getApplication()).truthsDictionary.containsKey(first))
    }

    @Test
    fun unloadedAccountDocumentStillOpensTheListAndAsksForAName() {
        val main = startMain()
        // A new MainActivity opens after sign-out and a fresh sign-in with no login screen in
        // between. The list must still show and ask for a name.
        LoginSingleton.getInstance(main).signOut(main)
        signIn()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue((again.currentVisibleFragment() as MessageListFragment).showingSetNameAlertDialog)
    }

    @Test
    fun whenTheTruthListListenerIsCancelledTheAlertShowsOnlyWithTheListOpen() {
        signIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        val screens = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        idle()
        // The handle at index 1 for this account is the truth list's ValueEventListener.
        val listener = RealTimeDatabaseSingleton.getInstance(login).truthListChangedHandlesMutableDictionary[me]!![1] as ValueEventListener
        // The String constructor is made accessible and called with the message to build the
        // error.
        val error = DatabaseError::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance("Permission denied")
        // While the list is open, cancelling shows an alert that carries the error message.
        listener.onCancelled(error)
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains("Permission denied"))
        // After MainActivity is destroyed, a second cancel must pass without throwing, since no
        // assertion follows it.
        screens.pause().stop().destroy()
        idle()
        listener.onCancelled(error)
    }
}
