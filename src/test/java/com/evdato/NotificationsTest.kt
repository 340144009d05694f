/*
 * Exercises MyFirebaseMessagingService under Robolectric. Each test builds the service, calls
 * onMessageReceived with a data RemoteMessage whose body is encrypted with the pair's secret, and
 * inspects the notifications the shadow NotificationManager records. One test follows a
 * notification's content intent through LaunchActivity and LoginActivity to the conversation
 * opened in MainActivity. The others check the audio picture, the read receipt flushed by a
 * connectivity broadcast, suppression while the conversation is open, and one intent per
 * conversation. They reuse the top-level helpers and constants declared alongside MessagingTest.
 */
package com.evdato

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.navigation.findNavController
import com.evdato.singletons.CryptLib
import com.evdato.singletons.LoginSingleton
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Test
    fun dataMessageShowsDecryptedNotificationWhoseTapOpensTheConversation() {
        signIn()
        seedConversation("Hello")
        // Seeds extra fields on the conversation node, among them o_a_i FRIEND and noop Friend,
        // before the data message arrives.
        mapOf("o_a_i" to FRIEND, "r_c" to 1L, "noop" to "Friend", "lrmoop" to "", "a_u" to false).forEach { (field, value) ->
            FirebaseDatabase.getInstance().reference.child("preview^account@mail^example/t/$TRUTH/$field").setValue(value) }
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // tag names the conversation, m the message and body carries ciphertext; the notification
        // text must be the decrypted body.
        service.onMessageReceived(RemoteMessage.Builder("evdato").setData(mapOf("title" to "Friend", "tag" to TRUTH, "omd" to "false", "m" to "m1",
            "tw" to "1700000200.5", "c_id" to "c_m", "body" to CryptLib.getInstance().encryptPlainTextWithRandomIV("See you at noon", chatSecret()))).build())
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("See you at noon"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
        // The content intent's saved Intent starts LaunchActivity, and each activity's next
        // started intent builds the following one. The conversation and message identifiers must
        // therefore survive both hand-offs.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, shadowOf(posted.single().contentIntent).savedIntent).setup().get()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        idle()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        idle()
        val chat = main.currentVisibleFragment() as MessagingFragment
        // tag arrives as truth_identifier and m as the scrollToMessageIdentifier argument.
        assertEquals(listOf(TRUTH, "m1"), listOf(chat.truth_identifier, chat.requireArguments().getString("scrollToMessageIdentifier")))
        assertTrue(texts(chat.requireView()).contains("Hello"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picture as a device does
    fun audioMessageNotificationShowsTheAudioPicture() {
        signIn()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // another conversation with the friend than the one an earlier test leaves open
        service.onMessageReceived(RemoteMessage.Builder("evdato").setData(mapOf("title" to "Friend", "tag" to "preview^account@mail^example=friend@mail^example=1700000400", "omd" to "false", "m" to "m1",
            "tw" to "1700000200.5", "c_id" to "c_m", "i" to "a.m4a", "body" to CryptLib.getInstance().encryptPlainTextWithRandomIV("Audio", chatSecret()))).build())
        // This payload adds i with an .m4a name; the assertion only requires that some large icon
        // was set.
        assertNotNull(shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single().getLargeIcon())
    }

    @Test
    fun queuedReadReceiptIsSentWhenConnectionReturns() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network gains the internet capability before the broadcast, so the queued
        // receipt can be sent.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // This identifier lists FRIEND's part first, unlike TRUTH; the receipt is still sent
        // exactly as stored.
        val item = mapOf("truth_identifier" to "friend@mail^example=preview^account@mail^example=1700000000", "account_identifier" to ME,
            "receiver_identifier" to FRIEND, "message_identifier" to "m1")
        val preferences = LoginSingleton.getInstance(app).sharedPreferences!!
        preferences.edit().putString("pendingLastReadMessageSends", Gson().toJson(mapOf(item["truth_identifier"] to item))).commit()
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idle()
        // The call's arguments must equal the stored item, and the queue is rewritten as an empty
        // JSON object.
        assertEquals(listOf(item), FirebaseFunctions.getInstance().calls.filter { it.first == "sendReadReceipt" }.map { it.second })
        assertEquals("{}", preferences.getString("pendingLastReadMessageSends", ""))
    }

    @Test
    fun noNotificationWhileItsConversationIsOpen() {
        val main = signInAndStartMain()
        seedConversation("Hello")
        openConversation(main)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val body = CryptLib.getInstance().encryptPlainTextWithRandomIV("Still there?", LoginSingleton.getInstance(service).existingThreatMessagesWithTwo(ME, FRIEND))
        val message = RemoteMessage.Builder("evdato").setData(mapOf("title" to "Friend", "tag" to TRUTH, "omd" to "false", "m" to "m2",
            "tw" to "1700000200.5", "c_id" to "c_m", "body" to body)).build()
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        // The same message is delivered twice: nothing is posted while MessagingFragment shows
        // TRUTH, and one notification is posted after popBackStack.
        service.onMessageReceived(message)
        assertEquals(0, notifications.allNotifications.size)
        main.findNavController(R.id.nav_host_fragment).popBackStack()
        idle()
        service.onMessageReceived(message)
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun eachNotificationOpensItsOwnConversation() {
        signIn()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val (ann, bo) = listOf("ann", "bo").map { "preview^account@mail^example=$it@mail^example=1700000000" }
        for ((tag, friend) in listOf(ann to "ann@mail.example", bo to "bo@mail.example")) {
            // Each body is encrypted with that friend's own pair secret.
            val body = CryptLib.getInstance().encryptPlainTextWithRandomIV("From $friend", LoginSingleton.getInstance(service).existingThreatMessagesWithTwo(ME, friend))
            service.onMessageReceived(RemoteMessage.Builder("evdato").setData(mapOf("title" to friend, "tag" to tag, "omd" to "false", "m" to "m1",
                "tw" to "1700000300.5", "c_id" to "c_m", "body" to body)).build())
        }
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
        // Pairs each notification's text with the truth_identifier extra of its saved intent, so
        // the two notifications need distinct intents.
        assertEquals(mapOf("From ann@mail.example" to ann, "From bo@mail.example" to bo), posted.associate {
            it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() to shadowOf(it.contentIntent).savedIntent.getStringExtra("truth_identifier") })
    }
}
