/*
 * Keeps an in-memory copy of each account's conversation data from the Firebase Realtime Database
 * and tells the attached fragments and activity when it changes. For every account in the user
 * document, a value listener on "<account>/t_l" tracks which truth identifiers exist. Each newly
 * seen identifier gets a child listener on "<account>/t/<truth>" that merges arriving children
 * into truthsDictionary. Listener handles are stored with their paths in two maps, so they can be
 * detached per truth, per account or all at once at log off. loginSingleton must be assigned
 * before any method or callback that reads it runs, and every UI reference is nullable: a null
 * reference means that notification is skipped.
 */
package com.evdato.singletons

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.evdato.CloseTiesActivity
import com.evdato.MessageListFragment
import com.evdato.MessagingFragment
import com.evdato.R
import java.math.BigDecimal

/**
 * The companion object hands this constructor to SingletonHolder with a Context argument; the
 * class body itself keeps no reference to that context.
 */
class RealTimeDatabaseSingleton internal constructor(context: Context) {

    /**
     * lateinit, so reading it before assignment throws UninitializedPropertyAccessException. It is
     * read by observeValueEventsForAllTruths, the token methods and every listener callback that
     * checks the offline read state or the extras screen.
     */
    lateinit var loginSingleton: LoginSingleton

    var loggedIn : Boolean = false

    /**
     * The second-layer list and messaging fragments get the same notifications as the primary
     * pair; each one is checked separately.
     */
    var secondLayerMessageListFragment: MessageListFragment? = null
    var secondLayerMessagingFragment: MessagingFragment? = null


    var messageListFragment: MessageListFragment? = null
    var messagingFragment: MessagingFragment? = null

    /**
     * reloadEverything is called when an account's truth list disappears, when an "s_u" child is
     * added, changed or removed, and when a truth holds every required field after a child is
     * added.
     */
    var closeTiesActivity: CloseTiesActivity? = null

    /**
     * Keyed by account identifier; index 0 is the path string and index 1 is the listener, and
     * every reader casts by position, so that order must be kept.
     */
    var truthListChangedHandlesMutableDictionary : MutableMap<String, List<Any> > = mutableMapOf()//[ "": [path, ValueEventListener] ]

    /**
     * Keyed by account_identifier + truth_identifier joined with no separator (account "a1" and
     * truth "x" give "a1x"); index 0 is the path and index 1 is the ChildEventListener.
     */
    var truthChildListenerHandlesMutableDictionary : MutableMap<String, List<Any> > = mutableMapOf()//[ "": [path, ChildEventListener] ]

    /**
     * Each inner map holds "account_identifier" plus every field merged in from child snapshots.
     * Because the outer key is the truth identifier alone, one truth has a single entry whichever
     * account it was seen under.
     */
    var truthsDictionary : MutableMap<String, MutableMap<String, Any> > = mutableMapOf() // [String : [ String : Any?] ]
    // Key is truth_identifier

    val ref: DatabaseReference = Firebase.database.reference


    //-------------------------------------
    //Start Events Section 1
    //-------------------------------------------------------------------------------------------

    public fun accountAddedObserveValueEventsAccount(account_identifier : String) {

        // Attaches only the truth-list listener for the new account; unlike
        // observeValueEventsForAllTruths it neither resets the maps nor writes l_a_t.
        startListeningToObserverEventsForAccount(account_identifier)
    }

    /**
     * Tears an account down in order: removes each of its truths (detaching child listeners and
     * leaving any open conversation), detaches the t_l value listener, then flags both list
     * fragments.
     */
    public fun accountDeletedRemoveObserveValueEventsAccount(account_identifier: String) {


        // Iterating over a snapshot of the keys is required because removeTruthInternalMethod
        // removes entries from truthsDictionary inside the loop; iterating the live key set would
        // throw ConcurrentModificationException.
        for (key in truthsDictionary.keys.toList()) {//copies a MutableSet

            // Each call inside the loop removes only the key being processed, so later keys from
            // the snapshot are still present when they are looked up.
            val value: Map<String, Any?> = truthsDictionary[key]!!

            // Truths belonging to other accounts are left untouched.
            if (value["account_identifier"] == account_identifier) {
                removeTruthInternalMethod(key, account_identifier)
            }
        }

        // An account that was never observed has no stored handle, so the detach step is skipped.
        if (truthListChangedHandlesMutableDictionary[account_identifier] != null) {

            val account_and_handle_dict : List<Any> = truthListChangedHandlesMutableDictionary[account_identifier]!!

            // removeEventListener must be called on the same child path the listener was attached
            // to, which is why the path is stored next to the handle.
            ref.child(account_and_handle_dict[0] as String).removeEventListener(account_and_handle_dict[1] as ValueEventListener)
            truthListChangedHandlesMutableDictionary.remove(account_identifier)
        }


        // Only flags are set here; no reload method is called directly.
        messageListFragment?.userDataChanged = true
        secondLayerMessageListFragment?.userDataChanged = true
    }

    /**
     * Rebuilds tracking for every account listed in the user document, replacing the three maps
     * with empty ones before any listener is attached.
     */
    public fun observeValueEventsForAllTruths() {

        truthListChangedHandlesMutableDictionary = mutableMapOf()
        truthChildListenerHandlesMutableDictionary = mutableMapOf()
        truthsDictionary = mutableMapOf()

        // A null snapshot or null data throws NullPointerException, and an "accounts" value that
        // is not a map fails the cast.
        val user_doc_snapshot = loginSingleton.userDocSnapshot!!

        val accounts_dict = user_doc_snapshot.data!!["accounts"] as Map<String, Any>

        // Only the keys of the accounts map are used. Each account gets its truth-list listener
        // and a fresh last-active timestamp.
        for((account_identifier, value) in accounts_dict) {

            startListeningToObserverEventsForAccount(account_identifier)

            updateLastActiveTime(account_identifier)
        }
    }

    public fun updateLastActiveTime(account_identifier: String) {

        // The timestamp is written under the account's own subtree at "<account>/u/l_a_t".
        val l_a_t_path: String = account_identifier + "/u/l_a_t"

        // Integer division truncates to whole seconds, so 1700000000999 ms becomes 1700000000.
        val current_secs = System.currentTimeMillis() / 1000

        // The write is issued with no completion listener, so a failure is not reported here.
        ref.child(l_a_t_path).setValue(current_secs)
    }

    /**
     * Attaches a value listener to the account's truth list and keeps truthsDictionary and the
     * child listeners in step with it: identifiers that disappear are removed and new ones are
     * subscribed.
     */
    public fun startListeningToObserverEventsForAccount(account_identifier: String) {

        // t_l holds the set of truth identifiers for the account; the conversation data itself
        // lives under "t".
        val path = account_identifier + "/t_l"

        val handle = ref.child(path).addValueEventListener(  object : ValueEventListener {
            // Fires once with the current list and again on each change; the snapshot value is
            // read as a map from truth identifier to Boolean.
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                //Remove deleted keys
                val update_data = dataSnapshot.value as Map<String, Boolean>?

                if (update_data == null) {

                    //Remove all truths of this account
                    for (key in truthsDictionary.keys.toList()) {//copies a MutableSet
                        // A null t_l means the account has no truths left, so every cached truth
                        // of this account is removed.
                        val value = truthsDictionary[key]!!

                        if (value["account_identifier"] == account_identifier) {
                            //terminate messages (listener removal done inside function)
                            removeTruthInternalMethod(
                                key,
                                account_identifier
                            )
                        }
                    }

                    messageListFragment?.userDataChanged = true
                    secondLayerMessageListFragment?.userDataChanged = true
                    // The extras screen is reloaded only here and when a truth becomes complete in
                    // onChildAdded.
                    loginSingleton.extrasFragment?.reloadData()
                    closeTiesActivity?.reloadEverything()

                    // The return is needed because the passes below index into update_data, which
                    // is null in this case.
                    return
                }

                // Second pass drops cached truths of this account that are missing from the new
                // list. With cached {x, y} and a list of {y, z}, x is removed here, y is skipped
                // below and z gets a new child listener.
                for (key in truthsDictionary.keys.toList()) {//copies a MutableSet

                    val value = truthsDictionary[key]!!

                    if (value["account_identifier"] == account_identifier) {
                        if (update_data[key] == null) {
                            //terminate messages (listener removal done inside function)
                            removeTruthInternalMethod(key, account_identifier)
                        }
                    }

                }

                // Only the keys drive subscription; the Boolean values are not read.
                for ((truth_identifier, should_reply) in update_data) {

                    //If exists on this account
                    if (truthsDictionary[truth_identifier] != null) {
                        //Check if exists on this account
                        val truth_dict = truthsDictionary[truth_identifier]!!

                        // A truth already tracked for this account has its child listener in
                        // place.
                        if (truth_dict["account_identifier"] == account_identifier) {
                            // Skipping it keeps a second child listener from being attached for
                            // the same truth.
                            continue
                        }

                    }

                    //Original value with extra vars

                    val truth_dict = truthsDictionary[truth_identifier] ?: mutableMapOf<String, Any>("account_identifier" to account_identifier)

                    // Seeding the entry with account_identifier lets the removal passes find it
                    // before any child data arrives, and gives the child callbacks an entry for
                    // their non-null lookup. An entry already cached under another account is
                    // reused as it is.
                    truthsDictionary[truth_identifier] = truth_dict

                    // Subscription comes after seeding because the child callbacks read
                    // truthsDictionary[truth_identifier] with !!.
                    subscribeToDataChangesForAccountIdentifier(account_identifier, truth_identifier)

                }

                messageListFragment?.userDataChanged = true
                secondLayerMessageListFragment?.userDataChanged = true

            }
            // The alert appears only if messageListFragment is attached to an activity; the handle
            // stays stored either way.
            override fun onCancelled(databaseError: DatabaseError) {
                showAlertWithTitle("Could not initialize messaging listeners",
                    "Please restart the app or relogin. Error: $databaseError", null
                )
            }
        })

        // addValueEventListener returns the listener it was given, and that object is what
        // removeEventListener needs later.
        truthListChangedHandlesMutableDictionary[account_identifier] = listOf<Any>(path, handle)
    }

    /**
     * Detaches the truth's child listener if one is stored, drops its cached data, and sends any
     * messaging screen that shows this truth back to the message list.
     */
    public fun removeTruthInternalMethod(truth_identifier : String, account_identifier: String) {
        // The lookup key is built exactly as at storage time, account first and then truth.
        if (truthChildListenerHandlesMutableDictionary[account_identifier + truth_identifier] != null) {

            val account_and_handle_dict =
                truthChildListenerHandlesMutableDictionary[account_identifier + truth_identifier]!!
            ref.child(account_and_handle_dict[0] as String).removeEventListener(account_and_handle_dict[1] as ChildEventListener)
            truthChildListenerHandlesMutableDictionary.remove(account_identifier + truth_identifier)
        }

        // The cached entry is removed even when no handle was found.
        truthsDictionary.remove(truth_identifier)


        // popBackStack returns to the messageListFragment destination with inclusive false, so the
        // list screen stays and becomes the top.
        if (messagingFragment?.truth_identifier == truth_identifier) {
            messagingFragment!!.findNavController().popBackStack(R.id.messageListFragment, false)
        }
        if (secondLayerMessagingFragment?.truth_identifier == truth_identifier) {
            secondLayerMessagingFragment!!.findNavController().popBackStack(R.id.messageListFragment, false)
        }

    }

    /**
     * Listens to each direct child of "<account>/t/<truth>" and merges it into the cached map for
     * that truth, dispatching on the child's key.
     */
    public fun subscribeToDataChangesForAccountIdentifier(account_identifier: String, truth_identifier : String) {


        val path = account_identifier + "/t/" + truth_identifier

        val handle = ref.child(path).addChildEventListener( object : ChildEventListener {
            // Called once for every existing child when the listener is attached, and then for
            // each child added later.
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {

                // Works on a copy and stores it back at the end, so the entry must exist; an entry
                // already removed makes the !! throw.
                var updated_message_data = truthsDictionary[truth_identifier]!!.toMutableMap()

                // Set only for an "s_u" child; it triggers the CloseTies reload further down.
                var notification_only_will_camera_open_handled_separately = false

                // An "m" child is a map whose entries are merged directly into the truth's
                // top-level map rather than nested.
                if (dataSnapshot.key == "m") {

                    val cast_as_dict = dataSnapshot.value as Map<String, Any>


                    for ((key, value) in cast_as_dict) {
                        updated_message_data.put(key, cast_as_dict[key]!!)
                    }

                    // Forcing u_c to 0L when the new map lacks it means the Number cast in the
                    // offline check and the completeness check below always find a value.
                    if (cast_as_dict["u_c"] == null) {
                        //set unread count to 0 if not set
                        updated_message_data.remove("u_c")
                        updated_message_data["u_c"] = 0L
                    }

                    // Optional keys missing from this "m" map are removed, so values left over
                    // from an earlier "m" do not survive.
                    if (cast_as_dict["u"] == null) {
                        updated_message_data.remove("u")
                    }
                    if (cast_as_dict["a_p"] == null) {
                        updated_message_data.remove("a_p")
                    }
                    if (cast_as_dict["u_p"] == null) {
                        updated_message_data.remove("u_p")
                    }
                    if (cast_as_dict["reply"] == null) {
                        updated_message_data.remove("reply")
                    }
                    if (cast_as_dict["agreed"] == null) {
                        updated_message_data.remove("agreed")
                    }
                    if (cast_as_dict["disagreed_rating"] == null) {
                        updated_message_data.remove("disagreed_rating")
                    }
                    if (cast_as_dict["t_a_s"] == null) {
                        updated_message_data.remove("t_a_s")
                    }
                    if (cast_as_dict["f"] == null) {
                        updated_message_data.remove("f")
                    }


                } else if ((dataSnapshot.key == "rr")) {

                    // An "rr" map is merged flat as well, but with no removal of stale keys.
                    val cast_as_dict = dataSnapshot.value as Map<String, Any>

                    for ((key, value) in cast_as_dict) {
                        updated_message_data.put(key, cast_as_dict[key]!!)
                    }

                } else if ((dataSnapshot.key == "s_u")) {

                    // "s_u" is stored under its own key, unlike the flattened "m" and "rr"
                    // children.
                    var cast_as_dict = dataSnapshot.key!!
                    var other_val = dataSnapshot.value!!
                    updated_message_data[cast_as_dict] = other_val

                    notification_only_will_camera_open_handled_separately = true

                }
                else{
                    // Any other child, such as "c", is stored raw under its key; a null key or
                    // value is ignored.
                    if (dataSnapshot.key != null && dataSnapshot.value != null) {
                        val cast_as_dict = dataSnapshot.key!!
                        val other_val = dataSnapshot.value!!

                        updated_message_data[cast_as_dict] = other_val
                    }
                }

                //account_identifier
                if (updated_message_data["account_identifier"] == null) {
                    // Both identifiers are filled in only when absent; existing values are never
                    // overwritten.
                    updated_message_data["account_identifier"] = account_identifier //internal consistency
                }
                //truth_identifier
                if (updated_message_data["truth_identifier"] == null) {
                    updated_message_data["truth_identifier"] = truth_identifier //internal consistency
                }

                //offlineMarkedRead
                if (updated_message_data["u_c"] != null) {
                    // The offline read check runs only when exactly one message is unread; with
                    // u_c of 2, nothing here changes.
                    if ((updated_message_data["u_c"] as Number).toLong() == 1L) {

                        // sharedPreferences must be non-null; the stored value sits under the key
                        // "<truth>.offlineMarkedRead".
                        val read_message_identifier = loginSingleton.sharedPreferences!!.getString("$truth_identifier.offlineMarkedRead", null)

                        if (read_message_identifier != null) {

                            // This call needs "m" as a String and "t" as a Number in the merged
                            // map, otherwise its casts fail.
                            val did_read = didReadOneUnreadMessageGivenReadMessageIdentifier(updated_message_data, read_message_identifier)

                            // A match sets u_c to Int 0 rather than 0L; later code reads u_c
                            // through Number, so both types work.
                            if (did_read == true) {
                                //mark message as read
                                updated_message_data.put("u_c", 0)
                            }
                        }
                    }
                }
                //End of offlineMarkedRead

                truthsDictionary.put(truth_identifier, updated_message_data)

                // An open conversation for this truth is notified on every added child, whatever
                // its key.
                if (messagingFragment?.truth_identifier == truth_identifier) {
                    messagingFragment?.receivedNewMessageFromOtherPerson()
                }

                if (secondLayerMessagingFragment?.truth_identifier == truth_identifier) {
                    secondLayerMessagingFragment?.receivedNewMessageFromOtherPerson()
                }



                // Runs only when an "s_u" child was added.
                if (notification_only_will_camera_open_handled_separately == true) {
                    closeTiesActivity?.reloadEverything()
                }

                // On first attach each child arrives separately, so the list and extras reloads
                // start only once the child that completes all eight keys has been merged, and
                // then repeat on every later add.
                if ( (updated_message_data["m"] != null) && (updated_message_data["o_a_i"] != null) &&
                    (updated_message_data["r_c"] != null) && (updated_message_data["noop"] != null) &&
                    (updated_message_data["lrmoop"] != null) && (updated_message_data["n_e"] != null) &&
                    (updated_message_data["a_u"] != null) && (updated_message_data["u_c"] != null)) {
                    //refresh only once all required fields have arrived

                    messageListFragment?.userDataChanged = true
                    secondLayerMessageListFragment?.userDataChanged = true
                    loginSingleton.extrasFragment?.reloadData()
                    closeTiesActivity?.reloadEverything()
                }



            }

            // Uses the same merge as onChildAdded, but always flags the list fragments, has no
            // completeness check and never reloads the extras screen.
            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {

                var updated_message_data = truthsDictionary[truth_identifier]!!.toMutableMap()

                var notification_only_will_camera_open_handled_separately = false

                if (dataSnapshot.key == "m") {

                    val cast_as_dict = dataSnapshot.value as Map<String, Any>


                    for ((key, value) in cast_as_dict) {
                        updated_message_data.put(key, cast_as_dict[key]!!)
                    }

                    if (cast_as_dict["u_c"] == null) {
                        //set unread count to 0 if not set
                        updated_message_data.remove("u_c")
                        updated_message_data["u_c"] = 0L
                    }

                    if (cast_as_dict["u"] == null) {
                        updated_message_data.remove("u")
                    }
                    if (cast_as_dict["a_p"] == null) {
                        updated_message_data.remove("a_p")
                    }
                    if (cast_as_dict["u_p"] == null) {
                        updated_message_data.remove("u_p")
                    }
                    if (cast_as_dict["reply"] == null) {
                        updated_message_data.remove("reply")
                    }
                    if (cast_as_dict["agreed"] == null) {
                        updated_message_data.remove("agreed")
                    }
                    if (cast_as_dict["disagreed_rating"] == null) {
                        updated_message_data.remove("disagreed_rating")
                    }
                    if (cast_as_dict["f"] == null) {
                        updated_message_data.remove("f")
                    }
                    if (cast_as_dict["t_a_s"] == null) {
                        updated_message_data.remove("t_a_s")
                    }


                } else if ((dataSnapshot.key == "rr")) {

                    val cast_as_dict = dataSnapshot.value as Map<String, Any>

                    for ((key, value) in cast_as_dict) {
                        updated_message_data.put(key, cast_as_dict[key]!!)
                    }

                } else if ((dataSnapshot.key == "s_u")) {

                    var cast_as_dict = dataSnapshot.key!!
                    var other_val = dataSnapshot.value!!
                    updated_message_data[cast_as_dict] = other_val

                    notification_only_will_camera_open_handled_separately = true

                }
                else{
                    if (dataSnapshot.key != null && dataSnapshot.value != null) {
                        val cast_as_dict = dataSnapshot.key!!
                        val other_val = dataSnapshot.value!!

                        updated_message_data[cast_as_dict] = other_val
                    }
                }

                //account_identifier
                if (updated_message_data["account_identifier"] == null) {
                    updated_message_data["account_identifier"] = account_identifier //internal consistency
                }
                //truth_identifier
                if (updated_message_data["truth_identifier"] == null) {
                    updated_message_data["truth_identifier"] = truth_identifier //internal consistency
                }

                //offlineMarkedRead
                if (updated_message_data["u_c"] != null) {
                    // Same single-unread offline check as in onChildAdded, applied after a changed
                    // child.
                    if ((updated_message_data["u_c"] as Number).toLong() == 1L) {

                        val read_message_identifier = loginSingleton.sharedPreferences!!.getString("$truth_identifier.offlineMarkedRead", null)

                        if (read_message_identifier != null) {

                            val did_read = didReadOneUnreadMessageGivenReadMessageIdentifier(updated_message_data, read_message_identifier)

                            if (did_read == true) {
                                //mark message as read
                                updated_message_data.put("u_c", 0)
                            }
                        }
                    }
                }
                //End of offlineMarkedRead

                truthsDictionary.put(truth_identifier, updated_message_data)

                if (messagingFragment?.truth_identifier == truth_identifier) {
                    messagingFragment?.receivedNewMessageFromOtherPerson()
                }

                if (notification_only_will_camera_open_handled_separately == true) {
                    closeTiesActivity?.reloadEverything()
                }

                if (secondLayerMessagingFragment?.truth_identifier == truth_identifier) {
                    secondLayerMessagingFragment?.receivedNewMessageFromOtherPerson()
                }


                // Flags are set on every change, even while required fields are still missing.
                messageListFragment?.userDataChanged = true
                secondLayerMessageListFragment?.userDataChanged = true
            }

            // Only "s_u" and "c" removals are handled; removing any other child leaves its cached
            // value in place.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

                var updated_message_data = truthsDictionary[truth_identifier]!!.toMutableMap()


                if (dataSnapshot.key == "s_u") {

                    // Removing "s_u" also reloads CloseTies, matching how its arrival is handled.
                    updated_message_data.remove("s_u")

                    truthsDictionary.put(truth_identifier, updated_message_data)

                    if (messagingFragment?.truth_identifier == truth_identifier) {
                        messagingFragment?.receivedNewMessageFromOtherPerson()
                    }

                    if (secondLayerMessagingFragment?.truth_identifier == truth_identifier) {
                        secondLayerMessagingFragment?.receivedNewMessageFromOtherPerson()
                    }

                    closeTiesActivity?.reloadEverything()
                    messageListFragment?.userDataChanged = true
                    secondLayerMessageListFragment?.userDataChanged = true


                }
                else if (dataSnapshot.key == "c") {

                    // Removing "c" updates the conversation and the list flags but does not reload
                    // CloseTies.
                    updated_message_data.remove("c")

                    truthsDictionary.put(truth_identifier, updated_message_data)

                    if (messagingFragment?.truth_identifier == truth_identifier) {
                        messagingFragment?.receivedNewMessageFromOtherPerson()
                    }

                    if (secondLayerMessagingFragment?.truth_identifier == truth_identifier) {
                        secondLayerMessagingFragment?.receivedNewMessageFromOtherPerson()
                    }

                    messageListFragment?.userDataChanged = true
                    secondLayerMessageListFragment?.userDataChanged = true
                }

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {

            }

            // A cancelled child listener leaves its handle and cached data in place; unlike the
            // truth-list listener, no alert is shown.
            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

        // Stored under the same concatenated key that removeTruthInternalMethod builds.
        truthChildListenerHandlesMutableDictionary.put(account_identifier + truth_identifier, listOf(path, handle))


    }

    /**
     * Detaches every value and child listener and empties the cache; the fragment and activity
     * references are left as they are.
     */
    public fun removeAllObserveValueEventsLogOff() {

        // A copy of the keys is needed because entries are removed inside the loop.
        for (key in truthListChangedHandlesMutableDictionary.keys.toList()) {//copies a MutableSet

            val account_and_handle_dict = truthListChangedHandlesMutableDictionary[key]!!
            ref.child(account_and_handle_dict[0] as String).removeEventListener(account_and_handle_dict[1] as ValueEventListener)
            truthListChangedHandlesMutableDictionary.remove(key)
        }

        // toSet also copies, for the same reason as the toList above.
        for (key in truthChildListenerHandlesMutableDictionary.keys.toSet()) {

            val account_and_handle_dict = truthChildListenerHandlesMutableDictionary[key]!!
            ref.child(account_and_handle_dict[0] as String).removeEventListener(account_and_handle_dict[1] as ChildEventListener)
            truthChildListenerHandlesMutableDictionary.remove(key)
        }

        // clear keeps the same map object, whereas observeValueEventsForAllTruths assigns a new
        // one.
        truthsDictionary.clear()


    }


    //-------------------------------------
    //Start Tokens Section 2
    //-------------------------------------------------------------------------------------------

    public fun uploadDeviceTokenToAllAccounts(deviceToken : String) {

        // Collects one path per account so a single updateChildren call writes them all; for
        // accounts a1 and a2 and token tok, the keys are "/a1/nt/tok" and "/a2/nt/tok", both set
        // to true.
        var terminate_messages_type_of_thing = mutableMapOf<String, Any?>()

        var user_doc_snapshot = loginSingleton.userDocSnapshot!!
        var accounts_dict = user_doc_snapshot.data!!["accounts"] as Map<String, Any>

        for((account_identifier, value) in accounts_dict) {

            terminate_messages_type_of_thing["/" + account_identifier + "/nt/" + deviceToken] = true
        }

        // A multi-path updateChildren is applied atomically, so either every account gets the
        // token or none does.
        ref.updateChildren(terminate_messages_type_of_thing)



    }

    public fun deleteCurrentDeviceTokenFromAllAccounts(deviceToken : String) {

        // Same paths as the upload, but a null value in updateChildren deletes the node at that
        // path.
        var terminate_messages_type_of_thing = hashMapOf<String, Any?>()

        var user_doc_snapshot = loginSingleton.userDocSnapshot!!
        var accounts_dict = user_doc_snapshot.data!!["accounts"] as Map<String, Any>

        for((account_identifier, value) in accounts_dict) {

            terminate_messages_type_of_thing["/" + account_identifier + "/nt/" + deviceToken] = null
        }

        ref.updateChildren(terminate_messages_type_of_thing)



    }

    //-------------------------------------
    //Subsection: showAlertWithTitle
    //-------------------------------------------------------------------------------------------

    fun showAlertWithTitle(titleText: String, messageString: String, cancelBtnText: String?) {
        // Returns silently when no list fragment is set or it is not attached to an activity.
        val activity = messageListFragment?.getActivity() ?: return

        var alertDialog: AlertDialog.Builder = AlertDialog.Builder(activity)
        alertDialog.setTitle(titleText)
        alertDialog.setMessage(messageString)
        // The click listener is empty; the dialog still closes because an AlertDialog button
        // dismisses it. A null cancelBtnText gives "OK".
        alertDialog.setNegativeButton(cancelBtnText ?: "OK") { dialog, which -> }

        var alertDialogCreated = alertDialog.create()
        // Back presses and outside taps cannot close the dialog; only the button can.
        alertDialogCreated.setCancelable(false);
        alertDialogCreated.setCanceledOnTouchOutside(false);
        alertDialogCreated.show()

        // getButton must be called after show, because the dialog's buttons do not exist before
        // that.
        val buttonB: Button = alertDialogCreated.getButton(DialogInterface.BUTTON_NEGATIVE)

        // The activity is read from the fragment a second time here instead of reusing the value
        // from the start of the method.
        val messageListActivity = messageListFragment!!.getActivity() as Activity
        buttonB.setTextColor(ContextCompat.getColor(messageListActivity, R.color.tintColor))

    }

    /**
     * Builds the two identifier forms a message can be marked read under, "<t>_s_<text>" and
     * "<t>_r_<text>", and reports whether the stored identifier equals either one.
     */
    public fun didReadOneUnreadMessageGivenReadMessageIdentifier(unreadMessageDictionary: Map<String, Any?>, readMessageIdentifier: String): Boolean {
        //m and t are expected to exist

        val m_value = unreadMessageDictionary["m"] as String

        // take(20) keeps at most the first 20 characters, and a shorter text stays as it is.
        var truncated_m_value =  m_value.take(20)

        // t goes through Double and then BigDecimal so that exponent notation is written out in
        // full: 1.5E9 becomes "1500000000", while 1700 becomes "1700.0", keeping the ".0". For m
        // "Hello there", the sender form is "1700.0_s_Hello there".
        var time_since_1970_str = (unreadMessageDictionary["t"] as Number).toDouble().toString()
        time_since_1970_str = BigDecimal(time_since_1970_str).toPlainString()

        val sender_message_identifier = time_since_1970_str + "_s_" + truncated_m_value

        // The same string is rebuilt for the receiver form; the two values are always equal.
        var time_since_1970_str2 = (unreadMessageDictionary["t"] as Number).toDouble().toString()
        time_since_1970_str2 = BigDecimal(time_since_1970_str2).toPlainString()

        val receiver_message_identifier = time_since_1970_str2 + "_r_" + truncated_m_value

        // Either role suffix counts as a match; any other value returns false.
        if (readMessageIdentifier == sender_message_identifier) {
            return true
        }
        if (readMessageIdentifier == receiver_message_identifier) {
            return true
        }

        return false
    }


    //-------------------------------------
    //Subsection: the singleton
    //-------------------------------------------------------------------------------------------


    companion object : SingletonHolder<RealTimeDatabaseSingleton, Context>(::RealTimeDatabaseSingleton)
}
