package com.evdato

import android.content.Context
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

const val ME = "preview.account@mail.example"
const val FRIEND = "friend@mail.example"
const val TRUTH = "preview^account@mail^example=friend@mail^example=1700000000"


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
    val secret = LoginSingleton.getInstance(context).existingThreatMessagesWithTwo(ME, FRIEND)
    val messages = friendTexts.mapIndexed { i, text ->
        mapOf("m" to CryptLib.getInstance().encryptPlainTextWithRandomIV(text, secret), "t" to 1700000100.0 + i, "tw" to 1700000100.0 + i, "s" to false)
    }
    context.getSharedPreferences("2131951671$TRUTH", Context.MODE_PRIVATE).edit().putString("messages", Gson().toJson(messages)).commit()
    val account = FirebaseDatabase.getInstance().reference.child("preview^account@mail^example")
    account.child("t/$TRUTH/m").setValue(messages.last() + mapOf("u_c" to 0L, "o_a_i" to FRIEND))
    account.child("t/$TRUTH/n_e").setValue(true)
    account.child("t_l/$TRUTH").setValue(true)
    idle()
}

fun openConversation(main: MainActivity): MessagingFragment {
    main.findNavController(R.id.nav_host_fragment).navigate(R.id.messagingFragment,
        MessagingFragmentArgs(TRUTH, null, null, "preview^account@mail^example", "Friend", false, false, false, false, false).toBundle())
    idle()
    return main.currentVisibleFragment() as MessagingFragment
}

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @Test
    fun conversationShowsDecryptedMessagesAndSendsText() {
        val main = signInAndStartMain()
        seedConversation("Hello from friend")
        val fragment = openConversation(main)
        assertTrue(texts(fragment.requireView()).contains("Hello from friend"))

        fragment.messageInput.messageInput.setText("My reply")
        main.findViewById<View>(R.id.messageSendButton).performClick()
        idle()
        val sent = FirebaseFunctions.getInstance().calls.last { it.first == "sendMessage" }.second as Map<*, *>
        val secret = LoginSingleton.getInstance(main).existingThreatMessagesWithTwo(ME, FRIEND)
        assertEquals("My reply", CryptLib.getInstance().decryptCipherTextWithRandomIV(sent["m"] as String, secret))
        val shown = fragment.messages.single { it["m"] == sent["m"] }
        assertTrue((shown["tw"] as Number).toDouble() < MessagingFragment.SENDING_BEGINNING_INDEX)
        assertTrue(texts(fragment.requireView()).contains("My reply"))
    }

    @Test
    fun sendWithoutConnectionShowsFailed() {
        val main = signInAndStartMain()
        seedConversation("Are you there?")
        val fragment = openConversation(main)
        for (context in listOf(main, RuntimeEnvironment.getApplication())) shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        fragment.messageInput.messageInput.setText("Offline reply")
        main.findViewById<View>(R.id.messageSendButton).performClick()
        idle()
        assertTrue((fragment.failedToSendMessages.single()["tw"] as Number).toDouble() > MessagingFragment.FAILED_TO_SEND_BEGINNING_INDEX)
        assertTrue(texts(fragment.requireView()).contains("Failed to Send. Tap to Edit, Retry, or Delete."))
    }

    @Test
    fun detailsShowOtherPersonAndNotificationsSwitchWritesRealtimeDatabase() {
        val main = signInAndStartMain()
        seedConversation("Hi")
        openConversation(main).requireView().findViewById<View>(R.id.infoBtn).performClick()
        idle()
        val detail = main.currentVisibleFragment() as MessagingDetailFragment
        val connectivity = main.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        assertTrue(texts(detail.requireView()).any { "Friend" in it })
        detail.notificationsSwitch.isChecked = false
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        var notificationsEnabled: Any? = null
        FirebaseDatabase.getInstance().reference.child("preview^account@mail^example/t/$TRUTH/n_e").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { notificationsEnabled = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        assertEquals(false, notificationsEnabled)
    }
}
