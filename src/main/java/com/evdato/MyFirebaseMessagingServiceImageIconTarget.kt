/*
 * Turns the Bitmap that Glide delivers into the notification's large icon, then posts the builder
 * under notificationIncrement. After posting, it calls
 * MyFirebaseMessagingService.onMessageReceivedAfterDisplayingNotification with the same
 * identifier, body and tw values. If the image cannot be loaded, the notification is still posted
 * without the icon and the same follow-up call is made.
 */
package com.evdato

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

// Our custom target that uses Glide to set the icon to be used for the notification in the notificationBuilder
class MyFirebaseMessagingServiceImageIconTarget (
    private val notificationBuilder: NotificationCompat.Builder,
    private val service: MyFirebaseMessagingService,
    private val notificationManager: NotificationManager,
    private val notificationIncrement: Int,
    private val truthIdentifier: String,
    private val body: String,
    private val tw: String
) : CustomTarget<Bitmap>() {

    /**
     * The builder arrives fully configured apart from the icon; this callback only adds the icon
     * and posts.
     */
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        notificationBuilder.setLargeIcon(resource)

        // Show notification
        with(NotificationManagerCompat.from(service.applicationContext)) {
            // The same id replaces any notification already shown under it.
            notificationManager.notify(notificationIncrement, notificationBuilder.build())

            // Called only after notify, so whatever runs next can rely on the notification being
            // visible.
            MyFirebaseMessagingService.onMessageReceivedAfterDisplayingNotification(
                truthIdentifier,
                service,
                notificationIncrement,
                body,
                tw
            )
        }
    }

    /**
     * No-op: a request cleared before delivery posts nothing and skips the follow-up call.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // On a load error the notification still goes out, just without a large icon, under the
        // same id and with the same follow-up.
        super.onLoadFailed(errorDrawable)

        // Show notification
        with(NotificationManagerCompat.from(service.applicationContext)) {
            notificationManager.notify(notificationIncrement, notificationBuilder.build())

            MyFirebaseMessagingService.onMessageReceivedAfterDisplayingNotification(
                truthIdentifier,
                service,
                notificationIncrement,
                body,
                tw
            )
        }
    }
}
