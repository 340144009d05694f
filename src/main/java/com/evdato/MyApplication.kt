/*
 * Sets up Firebase when the process starts and, once initializeThingsApplicationOpened runs,
 * stores the device token, registers a connectivity receiver and observes the process lifecycle.
 * The receiver replays a queue of read-receipt payloads kept as JSON in shared preferences under
 * pendingLastReadMessageSends, calling the sendReadReceipt function once per entry and removing an
 * entry only after its call succeeds. Lifecycle callbacks keep appIsInBackground matched to
 * whether the app is in the foreground, and showErrorMessage gives any activity a modal error
 * dialog.
 */
package com.evdato

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.common.reflect.TypeToken
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton

class MyApplication : Application(), LifecycleObserver {

    /**
     * Set true on the process ON_STOP event and false on ON_START; it stays at its default of
     * false until initializeThingsApplicationOpened adds this object as a lifecycle observer.
     */
    var appIsInBackground: Boolean = false
    /**
     * Fires on connectivity broadcasts once registered, but does nothing unless the device is
     * online and a Firebase user is signed in.
     */
    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            //when connection returns start sending last read message queue
            if (InternetStatus.isConnected(this@MyApplication) && Firebase.auth.currentUser != null) {
                val gson = Gson()
                val preferences =
                    LoginSingleton.getInstance(this@MyApplication).sharedPreferences!!
                val pendingLastReadMessageSendsString = preferences.getString(
                    "pendingLastReadMessageSends",
                    ""
                )!!
                // The queue maps an entry key to the payload map sent to the function; Gson yields
                // null for the empty default string, so the null branch below stands for an empty
                // queue.
                var queueObject: MutableMap<String, Map<String, Any?>>? =
                    gson.fromJson<MutableMap<String, Map<String, Any?>>>(
                        pendingLastReadMessageSendsString,
                        object :
                            TypeToken<MutableMap<String, Map<String, Any?>>>() {}.type
                    )
                if (queueObject == null) {
                    queueObject = mutableMapOf<String, Map<String, Any?>>()
                }
                if (queueObject.size > 0) {
                    // Entries are sent independently and the calls are not awaited, so several may
                    // be in flight at once.
                    for (key in queueObject.keys) {

                        val queueItem = queueObject[key]
                        val task = SendMessageSingleton.getInstance(this@MyApplication)
                            .functions
                            .getHttpsCallable("sendReadReceipt")
                            .call(queueItem)
                        // Runs when the call finishes; on failure the entry stays queued until the
                        // next connectivity change.
                        task.continueWith {
                            //remove item from the queue if successfully sent
                            if (it.isSuccessful) {
                                val preferences =
                                    LoginSingleton.getInstance(this@MyApplication).sharedPreferences!!
                                val pendingLastReadMessageSendsString = preferences.getString(
                                    "pendingLastReadMessageSends",
                                    ""
                                )!!
                                // Rereads the queue from preferences instead of reusing the copy
                                // above, so removals already saved by other finished calls are not
                                // undone when this one writes back.
                                var queueObject: MutableMap<String, Map<String, Any?>>? = gson
                                    .fromJson<MutableMap<String, Map<String, Any?>>>(
                                        pendingLastReadMessageSendsString,
                                        object :
                                            TypeToken<MutableMap<String, Map<String, Any?>>>() {}.type
                                    )
                                if (queueObject == null) {
                                    queueObject = mutableMapOf<String, Map<String, Any?>>()
                                }

                                // Removing a key that is already gone leaves the map unchanged.
                                queueObject.remove(key)
                                val preferencesToUpdate =
                                    LoginSingleton.getInstance(this@MyApplication).sharedPreferences!!
                                val editor = preferencesToUpdate.edit()
                                editor.putString(
                                    "pendingLastReadMessageSends",
                                    gson.toJson(queueObject)
                                )
                                // commit writes synchronously, so the shortened queue is stored
                                // before the next continuation rereads it.
                                editor.commit()
                            }
                        }
                    }
                }

            }

        }
    }

    override fun onCreate() {
        super.onCreate()
        // FirebaseInitProvider does this on a device; Robolectric starts no content providers
        FirebaseApp.initializeApp(this)
        // Enables the Realtime Database offline cache; this must happen before any other use of
        // the database instance, hence its place right after initialization.
        Firebase.database.setPersistenceEnabled(true);
    }

    /**
     * Fetches the instance ID token and hands it to LoginSingleton when it arrives, makes sure the
     * notification channel exists, registers the connectivity receiver and starts lifecycle
     * observation.
     */
    fun initializeThingsApplicationOpened() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful()) {
                Log.w("token", "getInstanceId failed", task.exception);
            } else {
                // If the result carries no token, null is passed on as is.
                LoginSingleton.getInstance(this).setCurrentDeviceToken(task.result?.token)
            }
        }
        LoginSingleton.getInstance(this).createNotificationChannelIfNeeded(this)

        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(networkChangeReceiver, filter);
        // Registering this object is what makes onAppBackgrounded and onAppForegrounded get
        // called.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Always asks InternetStatus for the current state; checkNow has no effect on the result.
     */
    fun hasInternetConnection(checkNow: Boolean): Boolean {
        return InternetStatus.isConnected(this)
    }

    /**
     * Shows a dialog titled Error that cannot be cancelled by back or outside touches; its only
     * button, labelled cancelBtnText or OK when null, just dismisses it.
     */
    fun showErrorMessage(messageString: String, cancelBtnText: String?, activity: Activity) {
        val alertWindow = AlertDialog.Builder(activity)
            .setTitle("Error")
            .setMessage(messageString)
            .setNegativeButton(cancelBtnText ?: "OK") { _, _ -> }
            .create()
        alertWindow.setCancelable(false)
        alertWindow.setCanceledOnTouchOutside(false)
        alertWindow.show()
        // The button exists only after show, so its tint colour is applied last.
        alertWindow.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.tintColor))
    }

    /**
     * The process ON_STOP comes after the app's last started activity stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        appIsInBackground = true;

    }

    /**
     * The process ON_START comes when the first activity of the process starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        appIsInBackground = false;

    }
}
