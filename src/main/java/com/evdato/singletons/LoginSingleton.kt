/*
 * Holds the signed-in user's session. It attaches one Firestore snapshot listener to users/<uid>,
 * keeps the newest user document, and on each change pushes its accounts, blocked list and
 * favorite into whichever screens are registered and into realTimeDatabaseSingleton.
 * enterVerificationCode sends a typed code to the "confirmVerificationCode" callable. The custom
 * token that comes back either signs the user in or goes with an account that
 * addClaimedAccountToUserDocument has added. realTimeDatabaseSingleton must be assigned before the
 * first snapshot arrives, because the listener calls it right away. Shared alert and input
 * dialogs, notification cleanup, a send sound and SHA-256 identifier hashes support these flows.
 */
package com.evdato.singletons

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evdato.BlockedAccountsActivity
import com.evdato.ExtrasFragment
import com.evdato.LoginActivity
import com.evdato.MessageListFragment
import com.evdato.R
import com.evdato.TruthActivity
import com.evdato.UnsubscribeSettingsFragment
import com.google.common.reflect.TypeToken
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.Locale

class LoginSingleton(context: Context) {

    /**
     * Only the application context is kept, so notification and preference calls made later do not
     * hold on to the Activity or other Context passed in.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Parses and writes the JSON maps of notification ids that are stored as strings in shared
     * preferences.
     */
    private val gson = Gson()

    // The user preferences file "2131951671.user", set by LoginActivity / MyFirebaseMessagingService
    var sharedPreferences: SharedPreferences? = null
    /**
     * The newest existing user document. It is null before the first snapshot and after signOut,
     * and signOut and the device-token setter treat a non-null value as meaning logged in.
     */
    var userDocSnapshot: DocumentSnapshot? = null
    /**
     * Set by finishLoggingInWithCompletionHandler and cleared by signOut. The listener, claim,
     * delete, block and rename paths all dereference it with !!, so they need a completed login.
     */
    var userRef: DocumentReference? = null
    /**
     * Holds at most one registration, which initializeSnapshotListener replaces and signOut
     * removes.
     */
    private var userSnapshotListener: ListenerRegistration? = null
    /**
     * Must be assigned from outside before a snapshot arrives or a device token is set after
     * login; reading it earlier throws.
     */
    lateinit var realTimeDatabaseSingleton: RealTimeDatabaseSingleton

    var appPreviewing = false
    /**
     * The getter gets its own JVM name so it does not clash with the isAppPreviewing() function
     * below, which returns the same flag.
     */
    @get:JvmName("getIsAppPreviewing")
    val isAppPreviewing: Boolean
        get() = appPreviewing
    fun isAppPreviewing(): Boolean = appPreviewing

    /**
     * The setters are renamed on the JVM so they do not clash with the explicit
     * setCurrentlyLogginInName and setCurrentDeviceToken functions.
     */
    @set:JvmName("assignCurrentlyLogginInName")
    var currentlyLogginInName: String? = null
    @set:JvmName("assignCurrentDeviceToken")
    var currentDeviceToken: String? = null
        set(value) {
            field = value
            // A token set before the user document loads is only stored here;
            // initializeSnapshotListener uploads it when the first snapshot arrives.
            if (value != null && userDocSnapshot != null) realTimeDatabaseSingleton.uploadDeviceTokenToAllAccounts(value)
        }

    fun setCurrentlyLogginInName(name: String) {
        currentlyLogginInName = name
    }

    fun setCurrentDeviceToken(token: String?) {
        currentDeviceToken = token
    }

    var goToMessageDetailOnce = false
    var alreadyReadTruthTw: MutableMap<String, Double> = mutableMapOf()
    /**
     * When true, finishInput rejects an identifier that is already in the user's
     * blocked_identifiers.
     */
    var inputForBlocking = false
    var newTruthOtherPersonStatus: MutableList<Boolean> = mutableListOf()
    var notification_segue_truth_identifier: String? = null
    var notification_segue_message_identifier: String? = null
    var sendAPersonNoteToAccount: String? = null

    /**
     * Screens registered here receive fresh user data in userDocumentChanged. signOut clears only
     * the two message list references.
     */
    var messageListFragment: MessageListFragment? = null
    var secondLayerMessageListFragment: MessageListFragment? = null
    var extrasFragment: ExtrasFragment? = null
    var truthActivity: TruthActivity? = null
    var blockedAccountsActivity: BlockedAccountsActivity? = null
    var unsubscribeSettingsFragment: UnsubscribeSettingsFragment? = null

    /**
     * Created once by initializeSoundsMethod. While it is null, playSendSound does nothing.
     */
    private var soundPool: SoundPool? = null
    private var sendSoundId = 0

    // "y/M/d" -> rating (Number) or {r: Number, t: String}
    val conditionRecords: Map<String, Any>
        get() = userDocSnapshot?.data?.get("conditionRecords") as Map<String, Any>? ?: mapOf()

    //-------------------------------------
    // Logging in
    //-------------------------------------------------------------------------------------------

    fun relogInIfPossibleWithCompletionHandler(activity: Activity, completion: (Boolean) -> Unit) {
        // With no Firebase user, the method reports failure without touching Firestore.
        if (Firebase.auth.currentUser == null) {
            completion(false)
            return
        }
        // Restores the preview flag saved in preferences, and defaults to false when preferences
        // are not set.
        appPreviewing = sharedPreferences?.getBoolean("isAppPreviewing", false) ?: false
        finishLoggingInWithCompletionHandler(activity, completion)
    }

    fun finishLoggingInWithCompletionHandler(activity: Activity, completion: (Boolean) -> Unit) {
        val uid = Firebase.auth.currentUser?.uid
        if (uid == null) {
            completion(false)
            return
        }
        // Points at users/<uid>; the snapshot listener, and every update made later, goes through
        // this reference.
        userRef = FirebaseFirestore.getInstance().collection("users").document(uid)
        // alertOnError is false, so a failed first load is reported only through completion.
        initializeSnapshotListener(activity, completion, false)
    }

    // Keeps userDocSnapshot current; completion gets the outcome of the first snapshot
    fun initializeSnapshotListener(activity: Activity, completion: ((Boolean) -> Unit)?, alertOnError: Boolean) {
        // Removes any earlier registration, so that logging in again does not stack a second
        // listener.
        userSnapshotListener?.remove()
        // Captured by the closure, so completion fires at most once, on the first event, whether
        // it succeeds or fails. Later events only refresh state.
        var waitingForFirstSnapshot = true
        userSnapshotListener = userRef!!.addSnapshotListener { snapshot: DocumentSnapshot?, error: FirebaseFirestoreException? ->
            if (error != null || snapshot == null || !snapshot.exists()) {
                if (alertOnError && !activity.isFinishing) {
                    showAlertWithTitle("Error", "Could not load your account. Please log in again.", null, activity)
                }
                // A failure after the first snapshot does not call completion again.
                if (waitingForFirstSnapshot) completion?.invoke(false)
                waitingForFirstSnapshot = false
                return@addSnapshotListener
            }
            // Stored before userDocumentChanged runs, so handlers that read userDocSnapshot
            // already see the new document.
            userDocSnapshot = snapshot
            userDocumentChanged(snapshot.data!!)
            if (waitingForFirstSnapshot) {
                waitingForFirstSnapshot = false
                // The setter skipped the upload while userDocSnapshot was null, so it happens here
                // once the document exists.
                currentDeviceToken?.let { realTimeDatabaseSingleton.uploadDeviceTokenToAllAccounts(it) }
                completion?.invoke(true)
            }
        }
    }

    private fun userDocumentChanged(data: Map<String, Any>) {
        // The first change after login starts observing every truth and sets loggedIn. Later
        // changes only add observers for keys under "accounts" that have no handle yet, such as a
        // newly claimed account.
        if (!realTimeDatabaseSingleton.loggedIn) {
            realTimeDatabaseSingleton.observeValueEventsForAllTruths()
            realTimeDatabaseSingleton.loggedIn = true
        } else {
            for (account in (data["accounts"] as Map<String, Any>).keys) {
                if (realTimeDatabaseSingleton.truthListChangedHandlesMutableDictionary[account] == null) {
                    realTimeDatabaseSingleton.accountAddedObserveValueEventsAccount(account)
                }
            }
        }
        (data["truthRequests"] as Map<String, Map<String, Any>>?)?.forEach { (senderIdentifier, request) ->
            if (request["has_read"] == true) clearTruthRequestNotificationForSenderIdentifier(senderIdentifier)
        }
        // Fragments are updated only while attached (isAdded). The blocked accounts screen is
        // updated whenever a reference to it is held.
        messageListFragment?.takeIf { it.isAdded }?.checkForNewTruthRequests()
        extrasFragment?.takeIf { it.isAdded }?.let {
            it.accounts = data["account_identifiers"] as List<String>
            it.favoriteAccount = data["favorite_account_identifier"] as String
        }
        blockedAccountsActivity?.blockedUserListArray = data["blocked_identifiers"] as List<String>
        unsubscribeSettingsFragment?.takeIf { it.isAdded }?.reloadEverything()
    }

    /**
     * The identifier comes from a user-document map key, where dots are stored as "^".
     */
    private fun clearTruthRequestNotificationForSenderIdentifier(senderIdentifierWithoutDot: String) {
        val preferences = sharedPreferences ?: return
        // An empty stored string parses to null under Gson, which ends the method with nothing to
        // cancel.
        val notificationIds: MutableMap<Int, String> = gson.fromJson(preferences.getString("truthRequestNotificationIds", ""),
            IntToStringMapTypeToken().type) ?: return
        val senderIdentifier = senderIdentifierWithoutDot.replace("^", ".")
        val cleared = notificationIds.filterValues { it.contains(senderIdentifier) }.keys
        // Skips rewriting preferences when no notification matched.
        if (cleared.isEmpty()) return
        for (id in cleared) {
            NotificationManagerCompat.from(appContext).cancel(id)
            notificationIds.remove(id)
        }
        // Saves the map without the cancelled ids, so they are not cancelled again on the next
        // snapshot.
        preferences.edit().putString("truthRequestNotificationIds", gson.toJson(notificationIds)).apply()
    }

    fun signOut(activity: Activity) {
        // Realtime observers and the device token are torn down only when a user document was
        // loaded, which is the state in which userDocumentChanged set them up.
        if (userDocSnapshot != null) {
            currentDeviceToken?.let { realTimeDatabaseSingleton.deleteCurrentDeviceTokenFromAllAccounts(it) }
            realTimeDatabaseSingleton.removeAllObserveValueEventsLogOff()
            realTimeDatabaseSingleton.loggedIn = false
        }
        userSnapshotListener?.remove()
        userSnapshotListener = null
        userDocSnapshot = null
        userRef = null
        messageListFragment = null
        secondLayerMessageListFragment = null
        appPreviewing = false
        // Persisted as false so that relogInIfPossibleWithCompletionHandler does not restore
        // preview mode.
        sharedPreferences?.edit()?.putBoolean("isAppPreviewing", false)?.apply()
        Firebase.auth.signOut()
        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back cannot return to
        // signed-in screens.
        activity.startActivity(Intent(activity, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    //-------------------------------------
    // Phone numbers, email addresses and their verification
    //-------------------------------------------------------------------------------------------

    fun addAdditionalPhoneNumber(activity: Activity, claimingAdditionalAccount: Boolean, completion: (Boolean) -> Unit) {
        // The same dialog serves both logging in and claiming a further number; only the title
        // changes. The accepted number goes to LoginSingletonRequestPhoneVerificationCode.
        getAPhoneNumberWithAlertTitle(
            if (claimingAdditionalAccount) "Add a phone number" else "Log in with your phone number",
            "A verification code will be sent to this phone number by SMS.", "Send Code", false, false, activity,
            LoginSingletonRequestPhoneVerificationCode(completion, this, activity, claimingAdditionalAccount)
        )
    }

    fun addAdditionalEmail(activity: Activity, claimingAdditionalAccount: Boolean, completion: (Boolean) -> Unit) {
        getAnEmailWithAlertTitle(
            if (claimingAdditionalAccount) "Add an email address" else "Log in with your email address",
            "A verification code will be sent to this email address.", "Send Code", activity,
            LoginSingletonRequestEmailVerificationCode(completion, this, activity, claimingAdditionalAccount)
        )
    }

    // Without a custom country code the device's dialing code is put in front of the entered number
    fun getAPhoneNumberWithAlertTitle(title: String, message: String?, doneBtnText: String, customCountryCode: Boolean,
                                      previousNumberWasInvalid: Boolean, activity: Activity, completion: (Boolean, String) -> Unit) {
        // When customCountryCode is true, no dialing code is prefixed and the hint asks for the
        // full international number.
        val countryCode = if (customCountryCode) null else getCountryDialingCode(activity)
        // A warning for an invalid earlier entry goes before the base message, separated by a
        // blank line.
        val fullMessage = listOfNotNull(if (previousNumberWasInvalid) "Please enter a valid phone number." else null, message).joinToString("\n\n")
        showInputDialog(activity, title, fullMessage, doneBtnText, if (countryCode != null) "+$countryCode" else "Country code and number",
            InputType.TYPE_CLASS_PHONE, null, null, true) { accepted, text ->
            val digits = text.filter { it.isDigit() }
            // Example with code 44: "07700 900123" gives digits "07700900123", leading zeros are
            // trimmed, and the result is "447700900123". Input that starts with "+" keeps only its
            // digits, so "+1 555 0100" becomes "15550100".
            val phoneNumber = if (countryCode == null || text.trim().startsWith("+")) digits else "$countryCode${digits.trimStart('0')}"
            if (!accepted) {
                completion(false, "")
            } else if (digits.length < 7 || phoneNumber.length > 15) {
                getAPhoneNumberWithAlertTitle(title, message, doneBtnText, customCountryCode, true, activity, completion)
            } else {
                finishInput(phoneNumber, activity, completion)
            }
        }
    }

    fun getAnEmailWithAlertTitle(title: String, message: String, doneBtnText: String?, activity: Activity, completion: (Boolean, String) -> Unit) {
        // The entry is trimmed and lowercased with Locale.ROOT, so the same address always yields
        // the same identifier and the same hash.
        showInputDialog(activity, title, message, doneBtnText ?: "Done", "Email address",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            ::LoginSingletonEmailAddressWatcher, null, true) { accepted, text ->
            if (accepted) finishInput(text.trim().lowercase(Locale.ROOT), activity, completion) else completion(false, "")
        }
    }

    private fun finishInput(account: String, activity: Activity, completion: (Boolean, String) -> Unit) {
        // Only while inputForBlocking is set, an identifier already in blocked_identifiers is
        // refused with an alert and completes as not accepted.
        if (inputForBlocking && (userDocSnapshot?.data?.get("blocked_identifiers") as List<*>?)?.contains(account) == true) {
            showAlertWithTitle("$account is already blocked", "", null, activity)
            completion(false, "")
        } else {
            completion(true, account)
        }
    }

    fun enterPhoneVerificationWithPhoneNumber(phoneNumber: String, claimingAdditionalAccount: Boolean, previousCodeWasWrong: Boolean,
                                              activity: Activity, completionHandler: (Boolean) -> Unit) {
        enterVerificationCode(phoneNumber, true, claimingAdditionalAccount, previousCodeWasWrong, activity, completionHandler)
    }

    fun enterEmailVerificationWithEmailAdress(emailAddress: String, claimingAdditionalAccount: Boolean, previousCodeWasWrong: Boolean,
                                              activity: Activity, completionHandler: (Boolean) -> Unit) {
        enterVerificationCode(emailAddress, false, claimingAdditionalAccount, previousCodeWasWrong, activity, completionHandler)
    }

    // Code dialog -> "confirmVerificationCode" -> custom token -> sign in (or add the claimed account)
    private fun enterVerificationCode(account: String, isPhone: Boolean, claimingAdditionalAccount: Boolean, previousCodeWasWrong: Boolean,
                                      activity: Activity, completionHandler: (Boolean) -> Unit) {
        // When the previous code was wrong, the message gets an "incorrect" prefix before the
        // instructions.
        val message = (if (previousCodeWasWrong) "The code you entered is incorrect. " else "") +
                "Enter the verification code sent ${if (isPhone) "by SMS " else ""}to $account."
        // Phone codes and email codes use different watcher factories, matching the numeric or
        // text input type chosen below.
        val textWatcher: (AlertDialog, Activity) -> TextWatcher = if (isPhone) ::LoginSingletonPhoneVerificationCodeWatcher
            else ::LoginSingletonEmailVerificationCodeWatcher
        showInputDialog(activity, "Verification Code", message, "Verify", "Verification code",
            if (isPhone) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT, textWatcher, null, true) { accepted, code ->
            if (!accepted) {
                completionHandler(false)
                return@showInputDialog
            }
            // The spans cover all 7 characters of "Loading" and style the progress text as 17dp
            // bold black.
            val loading = SpannableString("Loading")
            loading.setSpan(AbsoluteSizeSpan(17, true), 0, 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            loading.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            loading.setSpan(ForegroundColorSpan(Color.BLACK), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val progressDialog = ProgressDialog.show(activity, "", loading, true)
            // server_destination_id is the salted SHA-256 of the account from existingThreat, so
            // the server receives a per-account hash along with the raw identifier.
            SendMessageSingleton.getInstance(activity).functions
                .getHttpsCallable("confirmVerificationCode")
                .call(hashMapOf("account_identifier" to account,
                    "verification_code" to code.trim(),
                    "server_destination_id" to existingThreat(account),
                    "claiming_additional_account" to claimingAdditionalAccount))
                .continueWith { task ->
                    val customToken = if (task.isSuccessful) (task.result?.data as Map<String, Any?>?)?.get("custom_token") as String? else null
                    if (customToken == null) {
                        progressDialog.dismiss()
                        // A success with no token, or a functions error while online, is treated
                        // as a wrong code and asks again. Any other failure, or being offline,
                        // shows an alert and completes false.
                        if (task.exception == null || (task.exception is FirebaseFunctionsException && InternetStatus.isConnected(activity))) {
                            enterVerificationCode(account, isPhone, claimingAdditionalAccount, true, activity, completionHandler)
                        } else {
                            showAlertWithTitle("Error", if (InternetStatus.isConnected(activity)) task.exception.toString() else "No internet connection.", null, activity)
                            completionHandler(false)
                        }
                    } else if (claimingAdditionalAccount) {
                        // Claiming adds the account to the user document first; the closure
                        // classes then receive the write's result together with the token and the
                        // progress dialog.
                        addClaimedAccountToUserDocument(account, if (isPhone) {
                            LoginSingletonClaimedPhoneNumberSignIn(progressDialog, this, activity, completionHandler, customToken)
                        } else {
                            LoginSingletonClaimedEmailSignIn(progressDialog, this, activity, completionHandler, customToken)
                        })
                    } else {
                        // Passing the activity ties the listener to its lifecycle, so Firebase
                        // drops it when the activity stops.
                        Firebase.auth.signInWithCustomToken(customToken).addOnCompleteListener(activity) { signInTask ->
                            if (!signInTask.isSuccessful) {
                                progressDialog.dismiss()
                                showAlertWithTitle("Error", "Could not log in to $account. Please try again.", null, activity)
                                completionHandler(false)
                                return@addOnCompleteListener
                            }
                            // Stored in whole seconds since the epoch.
                            sharedPreferences?.edit()?.putLong("lastLoginTime", System.currentTimeMillis() / 1000)?.apply()
                            // The progress dialog stays up until the first user snapshot reports
                            // success or failure.
                            finishLoggingInWithCompletionHandler(activity) { success ->
                                progressDialog.dismiss()
                                completionHandler(success)
                            }
                        }
                    }
                }
        }
    }

    // The user document lists the accounts the user may read; result goes to the sign-in closure
    private fun addClaimedAccountToUserDocument(account: String, completion: (Boolean) -> Unit) {
        // Firestore update keys treat dots as nested field paths, so dots in the identifier are
        // stored as "^" inside map keys.
        val accountWithoutDot = account.replace(".", "^")
        // arrayUnion adds the identifier only if it is not already in the list.
        val updates = hashMapOf<String, Any>("account_identifiers" to FieldValue.arrayUnion(account))
        // An entry already under "accounts" is kept as it is, so that entry's unsubscribe settings
        // are not reset to false.
        if ((userDocSnapshot?.data?.get("accounts") as Map<*, *>?)?.containsKey(accountWithoutDot) != true) {
            updates["accounts.$accountWithoutDot"] = hashMapOf("account_identifier" to account,
                "unsubscribe_settings" to hashMapOf("unsubscribe_truth_sends" to false, "unsubscribe_truth_requests" to false))
        }
        userRef!!.update(updates).addOnCompleteListener { completion(it.isSuccessful) }
    }

    // Deterministic per-account id sent with verification requests
    fun existingThreat(accountIdentifier: String): String = sha256Hex(THREAT_SALT + accountIdentifier.replace("^", "."))

    // Per-pair secret used as the CryptLib key; the same for (a, b) and (b, a)
    fun existingThreatMessagesWithTwo(firstIdentifier: String, secondIdentifier: String): String =
        sha256Hex(THREAT_SALT + listOf(firstIdentifier, secondIdentifier).map { it.replace("^", ".") }.sorted().joinToString("="))

    /**
     * Returns lowercase hex with two characters per byte, 64 characters in total for SHA-256.
     */
    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    //-------------------------------------
    // Account changes
    //-------------------------------------------------------------------------------------------

    fun deleteAccount(accountIdentifier: String, activity: Activity, completion: (Boolean) -> Unit) {
        // Requires a loaded user document.
        val data = userDocSnapshot!!.data!!
        // Subtracting from a list removes the first matching element. An empty result means the
        // identifier was the only account.
        val remainingAccounts = (data["account_identifiers"] as List<String>) - accountIdentifier
        if (remainingAccounts.isEmpty()) {
            showAlertWithTitle("You cannot remove your only account", "", null, activity)
            completion(false)
            return
        }
        val accountWithoutDot = accountIdentifier.replace(".", "^")
        val updates = hashMapOf<String, Any>("account_identifiers" to FieldValue.arrayRemove(accountIdentifier),
            "accounts.$accountWithoutDot" to FieldValue.delete())
        // A deleted favorite is replaced by the first remaining account; for example, deleting a
        // from [a, b, c] makes b the favorite.
        if (data["favorite_account_identifier"] == accountIdentifier) updates["favorite_account_identifier"] = remainingAccounts[0]
        userRef!!.update(updates).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Clears this device's token node at "<account with ^>/nt/<token>" in the realtime
                // database, then stops observing that account.
                currentDeviceToken?.let { realTimeDatabaseSingleton.ref.child("$accountWithoutDot/nt/$it").setValue(null) }
                realTimeDatabaseSingleton.accountDeletedRemoveObserveValueEventsAccount(accountWithoutDot)
            } else {
                showAlertWithTitle("Error", "Could not remove $accountIdentifier. Please try again.", null, activity)
            }
            completion(task.isSuccessful)
        }
    }

    fun blockAccount(accountIdentifier: String, name: String?, activity: Activity, completion: (Boolean) -> Unit) {
        // The label includes a name only when one is given and differs from the identifier; for
        // example, name "Home" with "+15550100" gives "Home (+15550100)".
        val account = if (name.isNullOrEmpty() || name == accountIdentifier) accountIdentifier else "$name ($accountIdentifier)"
        val alertDialog = AlertDialog.Builder(activity)
            .setTitle("Block $account?")
            .setMessage("You will no longer receive Truths or Truth requests from this account.")
            .setNegativeButton("Cancel") { _, _ -> completion(false) }
            .setPositiveButton("Block") { _, _ ->
                userRef!!.update(mapOf("blocked_identifiers" to FieldValue.arrayUnion(accountIdentifier))).addOnCompleteListener { task ->
                    if (!task.isSuccessful) showAlertWithTitle("Error", "Could not block $account. Please try again.", null, activity)
                    completion(task.isSuccessful)
                }
            }
            .create()
        // showDialog makes the dialog non-cancelable, so completion runs only through Cancel or
        // Block.
        showDialog(alertDialog, activity)
    }

    fun updateUserNameWithActivity(activity: Activity, isRequired: Boolean, completion: (Boolean) -> Unit) {
        // The field is prefilled with the current name, and Cancel is offered only when a name is
        // not required.
        showInputDialog(activity, if (isRequired) "Set your name" else "Change your name",
            "Your name is shown to the people you send Truths and Truth requests to.", "Save", "Name",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            null, userDocSnapshot?.data?.get("name") as String?, !isRequired) { accepted, text ->
            val name = text.trim()
            if (!accepted) {
                completion(false)
            } else if (name.isEmpty()) {
                // A blank name, even after trimming, shows the dialog again instead of writing an
                // empty value.
                updateUserNameWithActivity(activity, isRequired, completion)
            } else {
                userRef!!.update(mapOf("name" to name)).addOnCompleteListener { completion(it.isSuccessful) }
            }
        }
    }

    // Lowers the unread count of the message list and clears the truth's shown notifications
    fun decrementUnreadMessages(unreadCount: Long, truthIdentifier: String, completion: (() -> Unit)?, updateTitleNow: Boolean) {
        messageListFragment?.let {
            // The count is clamped at zero; for example, 3 unread minus 5 gives 0.
            it.totalNumberOfUnreadMessages = maxOf(0L, it.totalNumberOfUnreadMessages - unreadCount)
            if (updateTitleNow) it.updateTitle()
        }
        // Each truth has its own preferences file, named by this prefix followed by the truth
        // identifier.
        val truthPreferences = appContext.getSharedPreferences("2131951671$truthIdentifier", Context.MODE_PRIVATE)
        // An empty stored string parses to null, and then there are no ids to cancel.
        val notificationIds: Map<Int, Double>? = gson.fromJson(truthPreferences.getString("notificationIds", ""),
            object : TypeToken<Map<Int, Double>>() {}.type)
        notificationIds?.keys?.forEach { NotificationManagerCompat.from(appContext).cancel(it) }
        // The key is removed even when it was missing, so it is never cancelled twice.
        truthPreferences.edit().remove("notificationIds").apply()
        SendMessageSingleton.getInstance(appContext).notificationIds.remove(truthIdentifier)
        completion?.invoke()
    }

    // Only called after a verified purchase; the server checks the token and sets the expiration date
    fun grantUserEverythingMonthlySubscription(activity: AppCompatActivity, purchaseToken: String, completion: (Boolean) -> Unit) {
        // The server receives the purchase token, a fixed "everything" sku and this app's package
        // name.
        SendMessageSingleton.getInstance(activity).functions
            .getHttpsCallable("grantUserEverythingMonthlySubscription")
            .call(hashMapOf("purchase_token" to purchaseToken, "sku" to "everything", "package_name" to activity.packageName))
            .continueWith { task ->
                if (!task.isSuccessful) {
                    // Server-supplied details are shown when they are a string; otherwise a
                    // generic message is shown.
                    val details = (task.exception as? FirebaseFunctionsException)?.details as String?
                    showAlertWithTitle("Error", details ?: "Could not activate the subscription. Please try again.", null, activity)
                }
                completion(task.isSuccessful)
            }
    }

    //-------------------------------------
    // Device helpers
    //-------------------------------------------------------------------------------------------

    fun getCountryDialingCode(activity: Activity): Int? {
        // The country comes from the first non-empty of SIM country, network country and default
        // locale, uppercased.
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val countryIso = listOf(telephonyManager?.simCountryIso, telephonyManager?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }?.uppercase(Locale.ROOT) ?: return null
        // Finds the table entry whose first two letters match and parses the rest, so "GB44" gives
        // 44. A country not in the table gives null.
        return DIALING_CODES.split(" ").firstOrNull { it.take(2) == countryIso }?.drop(2)?.toInt()
    }

    fun initializeSoundsMethod(activity: Activity) {
        // Returns early once created, so repeated calls do not load the sound again.
        if (soundPool != null) return
        soundPool = SoundPool.Builder().setMaxStreams(2)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
            .build()
        // Keeps the id returned by load, which playSendSound uses.
        sendSoundId = soundPool!!.load(activity, R.raw.send_sound, 1)
    }

    fun playSendSound() {
        // Plays at full volume on both sides, with priority 1, no loop and normal rate.
        soundPool?.play(sendSoundId, 1f, 1f, 1, 0, 1f)
    }

    // Channels named by the "c_id" of the pushed messages
    fun createNotificationChannelIfNeeded(context: Context) {
        // Notification channels exist only from Android O onward; older versions skip this
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // All three channels share the bundled new_truth sound, addressed through an
        // android.resource URI.
        val sound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.new_truth)
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        for ((channelId, name) in listOf("c_m" to "Messages", "c_t" to "Truths", "c_r" to "Truth Requests")) {
            // Existing channels are skipped, since the app cannot change a channel's sound once it
            // has been created.
            if (notificationManager.getNotificationChannel(channelId) != null) continue
            val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(sound, audioAttributes)
            notificationManager.createNotificationChannel(channel)
        }
    }

    //-------------------------------------
    // Alerts
    //-------------------------------------------------------------------------------------------

    fun showIsPreviewingMessage(activity: Activity) {
        showAlertWithTitle("App Preview",
            "This is not available while previewing the app. Log in with your phone number or email address to use it.", null, activity)
    }

    /**
     * With no cancel text, the single button reads "OK" and only dismisses the alert.
     */
    fun showAlertWithTitle(titleText: String, messageString: String, cancelBtnText: String?, activity: Activity) {
        showDialog(AlertDialog.Builder(activity).setTitle(titleText).setMessage(messageString)
            .setNegativeButton(cancelBtnText ?: "OK") { _, _ -> }.create(), activity)
    }

    private fun showDialog(alertDialog: AlertDialog, activity: Activity) {
        // Back and outside taps cannot dismiss the dialog, so only a button ends it and its
        // completion runs.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        // getButton returns null before show(), so the buttons are tinted only after the dialog is
        // shown.
        for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            alertDialog.getButton(which)?.setTextColor(ContextCompat.getColor(activity, R.color.tintColor))
        }
    }

    private fun showInputDialog(activity: Activity, title: String, message: String?, doneBtnText: String, hint: String, inputType: Int,
                                textWatcher: ((AlertDialog, Activity) -> TextWatcher)?, initialText: String?, cancellable: Boolean,
                                completion: (Boolean, String) -> Unit) {
        // Inflated without a parent, because the dialog supplies the container through setView.
        val view = activity.layoutInflater.inflate(R.layout.alert_dialog_with_textfield_view, null)
        val editText = view.findViewById<EditText>(R.id.editText)!!
        editText.hint = hint
        editText.inputType = inputType
        editText.setText(initialText)
        val builder = AlertDialog.Builder(activity).setTitle(title).setView(view)
            .setPositiveButton(doneBtnText) { _, _ -> completion(true, editText.text.toString()) }
        if (!message.isNullOrEmpty()) builder.setMessage(message)
        if (cancellable) builder.setNegativeButton("Cancel") { _, _ -> completion(false, "") }
        val alertDialog = builder.create()
        showDialog(alertDialog, activity)
        // The watcher is created after show(), when the dialog's buttons exist.
        if (textWatcher != null) {
            val watcher = textWatcher(alertDialog, activity)
            editText.addTextChangedListener(watcher)
            // Runs once on the current text, so the watcher's starting state matches the prefilled
            // or empty field before any typing.
            watcher.afterTextChanged(editText.text)
        }
        editText.requestFocus()
    }

    /**
     * Instances are supplied through SingletonHolder with LoginSingletonCreator.
     */
    companion object : SingletonHolder<LoginSingleton, Context>(LoginSingletonCreator) {
        /**
         * Prefixed to identifiers before SHA-256 hashing in the existingThreat functions.
         */
        private const val THREAT_SALT = "evdato="
        /**
         * Space-separated entries, each a two-letter ISO country code followed by its dialing
         * digits. Shared codes repeat, for example US and CA both map to 1.
         */
        private const val DIALING_CODES = "US1 CA1 PR1 DO1 JM1 GB44 IE353 FR33 DE49 IT39 ES34 PT351 NL31 BE32 LU352 CH41 AT43 DK45 SE46 " +
                "NO47 FI358 IS354 PL48 CZ420 SK421 HU36 RO40 BG359 GR30 HR385 SI386 RS381 UA380 BY375 LT370 LV371 EE372 RU7 " +
                "KZ7 TR90 IL972 JO962 LB961 IQ964 IR98 SA966 AE971 QA974 KW965 EG20 MA212 DZ213 TN216 NG234 GH233 KE254 ET251 " +
                "ZA27 IN91 PK92 BD880 LK94 NP977 CN86 HK852 TW886 JP81 KR82 SG65 MY60 TH66 VN84 PH63 ID62 AU61 NZ64 MX52 " +
                "GT502 CR506 PA507 CU53 BR55 AR54 CL56 CO57 PE51 VE58 EC593 UY598"
    }
}

fun updateEmailDoneActionEnabledState(alertDialog: AlertDialog, activity: Activity, text: String) {
    // Done is enabled only when the trimmed text matches Android's EMAIL_ADDRESS pattern.
    setDoneActionEnabled(alertDialog, activity, Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches())
}

fun updateEmailVerificationCodeDoneActionEnabledState(alertDialog: AlertDialog, activity: Activity, text: String) {
    // Needs at least 4 characters after trimming, and accepts any characters.
    setDoneActionEnabled(alertDialog, activity, text.trim().length >= 4)
}

fun updatePhoneVerificationCodeDoneActionEnabledState(alertDialog: AlertDialog, activity: Activity, text: String) {
    // The text is not trimmed, so "1234" enables Done while "12 34" or fewer than 4 digits
    // disables it.
    setDoneActionEnabled(alertDialog, activity, text.length >= 4 && text.all { it.isDigit() })
}

private fun setDoneActionEnabled(alertDialog: AlertDialog, activity: Activity, enabled: Boolean) {
    // Needs a shown dialog, because the positive button is null before show().
    val doneButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
    doneButton.isEnabled = enabled
    // Disabled buttons take the placeholder color and enabled ones the tint color.
    doneButton.setTextColor(ContextCompat.getColor(activity, if (enabled) R.color.tintColor else R.color.placeholderColor))
}
