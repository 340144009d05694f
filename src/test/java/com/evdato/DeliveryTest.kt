package com.evdato

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

private const val ANN = "ann@mail.example"
private const val BO = "bo@mail.example"

// Two accounts signed in one after another on the shared stand-ins: what one sends reaches the other through the Functions stand-in
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeliveryTest {
    /**
     * Kept so the next switch can stop and close the screens of the account before.
     */
    private var screens: ActivityController<MainActivity>? = null

    // Signs out the account on screen (its screens stopped first, as the details screen reads the conversation when it stops) and closes
    // them, then signs in this one as on its own phone (none of the conversations' preferences of the other) and opens its message list
    private fun switchTo(account: String, name: String): MainActivity {
        // On the first switch nothing is on screen yet, so the chain does nothing.
        screens?.pause()?.stop()?.also { LoginSingleton.getInstance(it.get()).signOut(it.get()) }?.destroy()
        // commit rather than apply, so the preferences are cleared before the next account starts
        // reading them.
        SendMessageSingleton.getInstance(RuntimeEnvironment.getApplication()).sharedPreferences.values.forEach { it.edit().clear().commit() }
        signIn(account)
        // The name set here is what the other account sees, as in "Send Requested Truth to Ann"
        // and "Custom Truth asked by Ann".
        FirebaseFirestore.getInstance().collection("users").document(account).update(mapOf("name" to name))
        idle()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { screens = it; idle() }.get()
    }

    /**
     * Position 0 is the only conversation, the one between Ann and Bo.
     */
    private fun firstRow(main: MainActivity) = (main.currentVisibleFragment() as MessageListFragment).requireView()
        .findViewById<RecyclerView>(R.id.my_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView

    private fun openChat(main: MainActivity): MessagingFragment {
        firstRow(main).performClick()
        idle()
        return main.currentVisibleFragment() as MessagingFragment
    }

    private fun openDetails(main: MainActivity, chat: MessagingFragment): MessagingDetailFragment {
        chat.requireView().findViewById<View>(R.id.infoBtn).performClick()
        idle()
        return main.currentVisibleFragment() as MessagingDetailFragment
    }

    // The Truth screen that a button of the chat's attachments sheet opens
    private fun truthFromAttachments(main: MainActivity, button: Int): TruthActivity {
        main.findViewById<View>(R.id.attachmentButton).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        return startNext(main).get()
    }

    // The New sheet's list: sending and requesting Truths, then the Truth requests received
    private fun newOptions(main: MainActivity): AlertDialog {
        main.newBtn.performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.firstBtn).performClick()
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun whatOneAccountSendsReachesTheOther() {
        setNetwork(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        // Bo signs in once before Ann, so his account and his name "Bo" exist when she writes to
        // him.
        switchTo(BO, "Bo")
        var main = switchTo(ANN, "Ann")
        // Ann: a Truth to Bo opens their chat, where she writes to him; she asks him for a Truth and shares today's condition with him
        sendNewTruth(main, BO).pause().stop().destroy()
        idle()
        send(main, main.currentVisibleFragment() as MessagingFragment, "Hello Bo")
        // Back to the message list, so the New button is reachable.
        main.findNavController(R.id.nav_host_fragment).popBackStack()
        idle()
        // Item 3 asks for a Truth by e-mail, and BO is an e-mail address.
        newOptions(main).listView.performItemClick(null, 3, 0L)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.editText)!!.setText(BO)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // Calendar months count from 0, hence the +1. Keys are year/month/day without zero
        // padding, and both today and yesterday get 0.7.
        val days = listOf(0, -1).map { Calendar.getInstance().apply { add(Calendar.DATE, it) } } // before 3 AM the condition is the day before's
            .associate { "${it.get(Calendar.YEAR)}/${it.get(Calendar.MONTH) + 1}/${it.get(Calendar.DAY_OF_MONTH)}" to 0.7 }
        FirebaseFirestore.getInstance().collection("users").document(ANN).update(mapOf("conditionRecords" to days))
        main.extrasBtn.performClick()
        // Advances the clock 100 ms, not just idle(), so delayed work for the extras list runs
        // before position 2 is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ((main.currentVisibleFragment() as ExtrasFragment).recyclerView.findViewHolderForAdapterPosition(2) as ExtrasAdapter.StatusUpdateTodaysConditionViewHolder)
            .truthRatingViewWrapper.performClick()
        idle()
        (main.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as DialogFragment).dialog!!.findViewById<View>(R.id.secondBtn).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        // Bo: the chat is unread in his list and Ann's request among his New options; the chat shows her text, its details her condition
        main = switchTo(BO, "Bo")
        assertEquals("Hello Bo", firstRow(main).findViewById<TextView>(R.id.messagePreview).text.toString())
        assertEquals(View.VISIBLE, firstRow(main).findViewById<View>(R.id.unreadDotView).visibility)
        assertEquals("\u25cf Send Requested Truth to Ann", newOptions(main).listView.adapter.getItem(4).toString())
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        var chat = openChat(main)
        assertTrue(texts(chat.requireView()).contains("Hello Bo"))
        var details = openDetails(main, chat)
        // The 0.7 Ann shared, seen from Bo's side.
        assertEquals(0.7, details.todaysCondition, 0.0)
        assertEquals(View.VISIBLE, details.todaysConditionHeaderView2.visibility)
        // Bo asks first; they only become close ties once Ann presses the same button.
        details.becomeCloseTiesButton.performClick()
        idle()

        // Ann: her text shows Read and her custom Truth from the attachments sheet shows in the chat; accepting close ties makes Bo one
        main = switchTo(ANN, "Ann")
        chat = openChat(main)
        assertTrue(texts(chat.requireView()).containsAll(listOf("Hello Bo", "Read")))
        truthFromAttachments(main, R.id.customTruthAskBtn).apply { findViewById<EditText>(R.id.truthEditText).setText("Free on Sunday?") }
            .findViewById<View>(R.id.sendBtn).performClick()
        idle()
        assertTrue(texts(chat.requireView()).containsAll(listOf("Free on Sunday?", "Custom Truth asked by Ann")))
        details = openDetails(main, chat)
        details.becomeCloseTiesButton.performClick()
        idle()
        assertTrue(details.areCloseTies)
        // A close-ties screen opened as Ann lists only Bo.
        assertEquals(listOf("Bo"), Robolectric.buildActivity(CloseTiesActivity::class.java).setup().get().also { idle() }.closeTies.map { it["name"] })

        // Bo: Ann's custom Truth unread in his list and named hers in his chat, and his own Truth sent from it; his Truth to her answers her request
        main = switchTo(BO, "Bo")
        assertEquals(View.VISIBLE, firstRow(main).findViewById<View>(R.id.unreadDotView).visibility)
        chat = openChat(main)
        assertTrue(texts(chat.requireView()).containsAll(listOf("Free on Sunday?", "Custom Truth asked by Ann")))
        truthFromAttachments(main, R.id.sendTruthBtn).apply { rate(this, 0.5f); findViewById<EditText>(R.id.truthEditText).setText("Sunday suits me") }.let(::signAndSend)
        assertTrue(texts(chat.requireView()).contains("Sunday suits me"))
        main.findNavController(R.id.nav_host_fragment).popBackStack()
        idle()
        // Item 4 is Ann's request; answering it removes every "Requested" entry checked below.
        newOptions(main).listView.performItemClick(null, 4, 0L)
        startNext(main).get().apply { rate(this, 1f); findViewById<EditText>(R.id.truthEditText).setText("Dependable") }.let(::signAndSend)
        val options = newOptions(main).listView.adapter
        assertFalse((0 until options.count).any { "Requested" in options.getItem(it).toString() })
    }
}
