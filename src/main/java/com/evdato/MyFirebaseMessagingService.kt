/*
 * Turns incoming push data messages into notifications and records which notification ids belong
 * to which conversation tag. The body is decrypted when the tag holds two identifiers. The message
 * is then dropped if that conversation is already on screen, or if its tw value is no higher than
 * the stored already-read value. Otherwise it is posted under an id taken from a counter in shared
 * preferences. Image and GIF urls are loaded by Glide into target classes that get the builder,
 * manager, id, tag, body and tw. The other paths post directly and then call the companion method,
 * which stores the id in LoginSingleton or SendMessageSingleton preferences.
 */
package com.evdato

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.common.reflect.TypeToken
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.evdato.singletons.CryptLib
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.evdato.singletons.SendMessageSingleton

/**
 * Runs as the messaging service; Firebase calls onMessageReceived for each message and onNewToken
 * when the device token changes.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Shared with the companion method, which reaches it through the service instance it is
     * passed.
     */
    val gson = Gson()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Messages without a data payload end here. The title, tag and omd keys read next are
        // forced non-null, so a data message missing any of them throws.
        if (remoteMessage.data.isEmpty()) return

        val title = remoteMessage.data["title"]!!
        val tag = remoteMessage.data["tag"]!!
        val openMessageDetail = remoteMessage.data["omd"]!!
        // A tag such as "a^b=c^d" splits into "a^b" and "c^d", and each caret becomes a dot,
        // giving "a.b" and "c.d". A tag without "=" leaves the friend identifier empty.
        val truthPiece = tag.split("=")
        val userIdentifier = if (truthPiece.isNotEmpty()) truthPiece[0].replace("^", ".", true) else ""
        val friendIdentifier = if (truthPiece.size > 1) truthPiece[1].replace("^", ".", true) else ""

        val notificationBody: String

        // Only a tag with both parts non-empty has its body decrypted, using the value
        // LoginSingleton returns for that pair; any other tag has its body shown as sent.
        if (userIdentifier.isNotEmpty() && friendIdentifier.isNotEmpty()) {
            val myCryptLib = CryptLib.getInstance()
            notificationBody = myCryptLib.decryptCipherTextWithRandomIV(
                remoteMessage.data["body"]!!,
                LoginSingleton.getInstance(this)
                    .existingThreatMessagesWithTwo(userIdentifier, friendIdentifier)
            )
        }
        else {
            notificationBody = remoteMessage.data["body"]!!
        }

        val messageIdentifier = remoteMessage.data["m"]!!
        val tw = remoteMessage.data["tw"]!!
        val channelId = remoteMessage.data["c_id"]!!
        // Optional; when absent the notification is posted with no large icon.
        val url = remoteMessage.data["i"]

        // Needed for the suppression check below, which is skipped entirely while the app is in
        // the background.
        val appIsInBackground = (application as MyApplication).appIsInBackground

        // Skip the notification while the matching conversation is already on screen
        if (!(tw.toDouble() < 0) && !appIsInBackground) {
            // A negative tw bypasses this check, so such messages always notify. The second-layer
            // fragment is checked first; while it exists, the messaging fragment is never looked
            // at. Either way the message is dropped only when that fragment is the visible one,
            // its truth_identifier equals the tag, omd is not "true" and the channel is not "c_t".
            if (RealTimeDatabaseSingleton.getInstance(applicationContext).secondLayerMessagingFragment != null) {
                val currentVisibleFragment = (RealTimeDatabaseSingleton.getInstance(applicationContext).secondLayerMessagingFragment!!.activity as MainActivity).currentVisibleFragment()
                if (channelId != "c_t" && currentVisibleFragment == RealTimeDatabaseSingleton.getInstance(applicationContext).secondLayerMessagingFragment && RealTimeDatabaseSingleton.getInstance(applicationContext).secondLayerMessagingFragment!!.truth_identifier == tag && openMessageDetail != "true") return
            } else if (channelId != "c_t" && RealTimeDatabaseSingleton.getInstance(applicationContext).messagingFragment != null) {
                val currentVisibleFragment = (RealTimeDatabaseSingleton.getInstance(applicationContext).messagingFragment!!.activity as MainActivity).currentVisibleFragment()
                if (currentVisibleFragment == RealTimeDatabaseSingleton.getInstance(applicationContext).messagingFragment && RealTimeDatabaseSingleton.getInstance(applicationContext).messagingFragment!!.truth_identifier == tag && openMessageDetail != "true") return
            }
        }
        // Loads the login preferences and the already-read map when the singleton has not been
        // filled yet. The elvis fallback gives an empty map when parsing yields null.
        if (LoginSingleton.getInstance(applicationContext).sharedPreferences == null) {
            val sharedPreferences = applicationContext.getSharedPreferences("2131951671.user", Context.MODE_PRIVATE)
            LoginSingleton.getInstance(applicationContext).sharedPreferences = sharedPreferences
            val serializedAlreadyReadTruthTw = LoginSingleton.getInstance(applicationContext).sharedPreferences!!.getString("alreadyReadTruthTwJson", "")!!
            LoginSingleton.getInstance(applicationContext).alreadyReadTruthTw = gson.fromJson<MutableMap<String, Double>>(serializedAlreadyReadTruthTw, object: TypeToken<MutableMap<String, Double>>() {}.type) ?: mutableMapOf()
        }

        // Drops only positive tw values at most 0.01 above the stored read value. With a stored
        // value of 5.0, tw "5.005" is dropped and "5.02" is shown; tw of zero or below never ends
        // here.
        if (LoginSingleton.getInstance(applicationContext).alreadyReadTruthTw[tag] != null && tw.toDouble() <= LoginSingleton.getInstance(applicationContext).alreadyReadTruthTw[tag]!! + 0.01 && tw.toDouble() > 0.0) return

        // The value before the increment becomes both the notification id and the PendingIntent
        // request code, so each notification gets its own intent. commit writes synchronously, so
        // the next message reads the new count.
        val numberOfNotifications = LoginSingleton.getInstance(applicationContext).sharedPreferences!!.getInt("notification_increment", 0)
        val editor = LoginSingleton.getInstance(applicationContext).sharedPreferences!!.edit()
        editor.putInt("notification_increment", numberOfNotifications + 1)
        editor.commit()

        val intent = Intent(this, LaunchActivity::class.java)
        intent.putExtra("message_identifier", messageIdentifier)
        intent.putExtra("truth_identifier", tag)
        intent.putExtra("omd", openMessageDetail)
        // FLAG_IMMUTABLE is added only on API 23 and above; older versions get FLAG_UPDATE_CURRENT
        // alone.
        val pendingIntent = PendingIntent.getActivity(this, numberOfNotifications, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)

        // Grouping by tag keeps one conversation's notifications together. The channel comes from
        // the message, so it must already exist on the device.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.truth_notification_icon)
            .setColor(ContextCompat.getColor(applicationContext, R.color.tintColor))
            .setContentText(notificationBody)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.raw.new_truth))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(tag)
        // Truth-request notifications are posted without a title.
        if (tag != "truth_request") notification.setContentTitle(title)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The jpeg/jpg/png test runs before the gif test, and both use substring matching. Image
        // urls are expanded with fullUrlGivenSubURL and the tag, while GIF urls load unchanged. In
        // these two branches posting is left to the target, which receives the same id, tag, body
        // and tw.
        if (url != null) {
            if (url.contains(".jpeg") || url.contains(".jpg") || url.contains(".png")) {
                Glide.with(this)
                    .asBitmap()
                    .load(SendMessageSingleton.getInstance(applicationContext).
                        fullUrlGivenSubURL(url, tag))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(MyFirebaseMessagingServiceImageIconTarget(notification, this, notificationManager, numberOfNotifications, tag, notificationBody, tw))
            } else if (url.contains(".gif")) {
                Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(MyFirebaseMessagingServiceGifIconTarget(notification, this, notificationManager, numberOfNotifications, tag, notificationBody, tw))
            }
            else if (url.contains(".m4a")) {
                // Audio messages get a fixed preview icon instead of a downloaded image.
                notification.setLargeIcon(BitmapFactory.decodeResource(
                    applicationContext.resources,
                    R.drawable.audio_file_preview_even_smaller
                ))
                with (NotificationManagerCompat.from(applicationContext)) {
                    notificationManager.notify(numberOfNotifications, notification.build())
                }
                // Called after posting so the id is only recorded for a notification that was
                // shown.
                onMessageReceivedAfterDisplayingNotification(tag, this@MyFirebaseMessagingService, numberOfNotifications, notificationBody, tw)
            }
            else {
                // A url of any other kind is posted with no large icon.
                notificationManager.notify(numberOfNotifications, notification.build())
                onMessageReceivedAfterDisplayingNotification(tag, this, numberOfNotifications, notificationBody, tw)
            }
        }
        else {
            with (NotificationManagerCompat.from(this)) {
                notificationManager.notify(numberOfNotifications, notification.build())
            }
            onMessageReceivedAfterDisplayingNotification(tag, this, numberOfNotifications, notificationBody, tw)
        }
    }

    override fun onNewToken(token: String) {
        // The token is only held in LoginSingleton here; nothing in this class sends it anywhere.
        LoginSingleton.getInstance(applicationContext).currentDeviceToken = token
    }

    companion object {

        private const val TAG = "MyFirebaseMsgService"

        // Records the shown notification id so it can be cleared later
        fun onMessageReceivedAfterDisplayingNotification(key: String, myFirebaseMessagingService: MyFirebaseMessagingService, numberOfNotifications: Int, notificationBody: String, tw: String) {
            // Truth-request ids go into one JSON map of id to body in the login preferences. The
            // forced access relies on onMessageReceived having set those preferences first.
            if (key == "truth_request") {
                val idsJSON = LoginSingleton.getInstance(myFirebaseMessagingService.applicationContext).sharedPreferences!!.getString("truthRequestNotificationIds", "")!!
                val notificationIds: MutableMap<Int, String> = myFirebaseMessagingService.gson.fromJson<MutableMap<Int, String>>(idsJSON, object: TypeToken<MutableMap<Int, String>>(){}.type) ?: mutableMapOf()
                notificationIds[numberOfNotifications] = notificationBody
                val editor = LoginSingleton.getInstance(myFirebaseMessagingService.applicationContext).sharedPreferences!!.edit()
                editor.putString("truthRequestNotificationIds", myFirebaseMessagingService.gson.toJson(notificationIds))
                editor.commit()
            } else {
                // Any other key gets its own preferences file, named from a fixed prefix plus the
                // key and cached in SendMessageSingleton. The first use also loads that key's id
                // map, which the forced access below relies on.
                val sharedPreferences = if (SendMessageSingleton.getInstance(myFirebaseMessagingService.applicationContext).sharedPreferences[key] != null) SendMessageSingleton.getInstance(myFirebaseMessagingService.applicationContext).sharedPreferences[key]!!
                else {
                    SendMessageSingleton.getInstance(myFirebaseMessagingService.applicationContext).sharedPreferences[key] = myFirebaseMessagingService.applicationContext.getSharedPreferences(
                        "2131951671" + key, Context.MODE_PRIVATE
                    )
                    val indSharedPreferences = SendMessageSingleton.getInstance(myFirebaseMessagingService.applicationContext).sharedPreferences[key]!!
                    val idsJSON = indSharedPreferences.getString("notificationIds", "")!!
                    SendMessageSingleton.getInstance(myFirebaseMessagingService.applicationContext).notificationIds[key] = myFirebaseMessagingService.gson.fromJson<MutableMap<Int, Double>>(
                        idsJSON,
                        object : TypeToken<MutableMap<Int, Double>>() {}.type
                    ) ?: mutableMapOf()
                    indSharedPreferences
                }

                // Maps the notification id to the numeric tw, then rewrites the key's whole map as
                // JSON. For example, id 7 with tw "3.5" adds 7 → 3.5.
                SendMessageSingleton.getInstance(myFirebaseMessagingService.applicationContext).notificationIds[key]!![numberOfNotifications] = tw.toDouble()
                val editor = sharedPreferences.edit()
                editor.putString("notificationIds",
                    myFirebaseMessagingService.gson.toJson(
                        SendMessageSingleton.getInstance(
                            myFirebaseMessagingService.applicationContext
                        ).notificationIds[key]))
                editor.commit()
            }
        }
    }
}
