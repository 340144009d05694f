// Stand-in for firebase-functions' FirebaseFunctions: plays the app's Cloud Functions server in process, answering each callable from its request.
package com.google.firebase.functions

import android.util.Log
import com.evdato.singletons.CryptLib
import com.evdato.singletons.LoginSingleton
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlin.random.Random

class FirebaseFunctions private constructor() {
    val calls = mutableListOf<Pair<String, Any?>>()
    private val verificationCodes = mutableMapOf<String, String>()
    private val truthsSent = mutableMapOf<String, Int>()

    fun getHttpsCallable(name: String) = HttpsCallableReference(this, name)

    internal fun answer(name: String, data: Any?): Any? {
        val request = data as? Map<*, *> ?: emptyMap<String, Any?>()
        return when (name) {
            "getVerificationCode" -> getVerificationCode(request["account_identifier"] as String)
            "confirmVerificationCode" -> confirmVerificationCode(request)
            "sendTruth" -> sendTruth(request)
            "sendMessage" -> sendMessage(request)
            "grantOneTruthReadReceipt" -> throw purchaseRefused()
            "leaveConversationLetOtherPersonKnow" -> leave(request["account_identifier"] as String, listOf(request["truth_identifier"] as String))
            " v" -> (request["deleting_account_identifier"] as String).let { account ->
                leave(account, (FirebaseDatabase.getInstance().read(listOf(account.replace(".", "^"), "t_l")) as Map<*, *>?)?.keys?.map { it as String } ?: emptyList())
            }
            "sendReadReceipt" -> sendReadReceipt(request)
            "requestTruth" -> requestTruth(request)
            "updateTodaysCondition" -> updateTodaysCondition(request)
            else -> throw FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, "No function named $name")
        }
    }

    private fun getVerificationCode(account: String): Map<String, Any?> {
        val code = Random.nextInt(100000, 1000000).toString()
        verificationCodes[account] = code
        Log.i("FirebaseFunctions", "Verification code for $account: $code")
        return emptyMap()
    }

    private fun confirmVerificationCode(request: Map<*, *>): Map<String, Any?> {
        val account = request["account_identifier"] as String
        val code = request["verification_code"]
        if (code != verificationCodes[account] && !(account == PREVIEW_ACCOUNT && code == PREVIEW_VERIFICATION_CODE)) {
            throw FirebaseFunctionsException("wrong_verification_code", FirebaseFunctionsException.Code.INVALID_ARGUMENT,
                "The verification code is not correct. Please try again.")
        }
        verificationCodes.remove(account)
        if (account == PREVIEW_ACCOUNT) writePreviewConversations()
        val key = account.replace(".", "^")
        val entry = mapOf("account_identifier" to account,
            "unsubscribe_settings" to mapOf("unsubscribe_truth_sends" to false, "unsubscribe_truth_requests" to false))
        val users = FirebaseFirestore.getInstance().collection(USERS)
        val signedIn = FirebaseAuth.getInstance().currentUser?.uid
        val uid = userIdOf(account) ?: if (request["claiming_additional_account"] == true && signedIn != null) {
            users.document(signedIn).update(mapOf("account_identifiers" to FieldValue.arrayUnion(account), "accounts.$key" to entry))
            signedIn
        } else {
            users.document(account).set(mapOf("account_identifiers" to listOf(account), "accounts" to mapOf(key to entry),
                "favorite_account_identifier" to account, "name" to "", "blocked_identifiers" to emptyList<String>(),
                "truthRequests" to emptyMap<String, Any>(), "conditionRecords" to emptyMap<String, Any>()))
            account
        }
        val token = UUID.randomUUID().toString()
        FirebaseAuth.getInstance().customTokens[token] = uid
        return mapOf("custom_token" to token)
    }

    // The preview account's conversations, written once, newest first as the app's demo rows: each started by its other person with
    // PREVIEW_PARTNER, whose place the preview account takes; Thomas Jefferson's is MessageListFragment.appPreviewTruthIdentifier
    private fun writePreviewConversations() {
        val key = PREVIEW_ACCOUNT.replace(".", "^")
        val database = FirebaseDatabase.getInstance()
        val loginSingleton = LoginSingleton.getInstance(FirebaseApp.getInstance().applicationContext)
        val updates = mutableMapOf<String, Any?>()
        listOf(Triple("user_three", "Martha Washington", "Did you win? And are you alive?"),
            Triple("user_one", "Thomas Jefferson", "What a momentous victory!"),
            Triple("user_four", "John Adams", "Defeat appears to me preferable to total inaction."),
            Triple("user_five", "Elizabeth Powel", "Your affectionate & friendly Attention to me, at this awfull Moment, filled my Heart with so much " +
                "Sensibility as rendered me incapable of expressing my Feelings on the Subject of our Conversation, and when my amiable Friend, " +
                "the President, renewed his Invitation to me to accompany you to Virginia, I could only say that I would let you know, this " +
                "Evening, the Result of a Conference I meant to have with Mr Powel."),
            Triple("user_six", "Marquis de Lafayette", "If you were lost for America, there is nobody who could keep the army and the revolution for six months."),
            Triple("user_seven", "Tobias Lear", "Yes!")).forEachIndexed { i, (person, name, text) ->
            val other = "$person@mail.example"
            val truth = "${other.replace(".", "^")}=${PREVIEW_PARTNER.replace(".", "^")}=1654959847"
            if (database.read(listOf(key, "t", truth)) != null) return@forEachIndexed
            val time = 1655046247.0 - i * 3600
            val message = CryptLib.getInstance().encryptPlainTextWithRandomIV(text, loginSingleton.existingThreatMessagesWithTwo(other, PREVIEW_PARTNER))
            updates["$key/t_l/$truth"] = true
            updates["$key/t/$truth"] = mapOf("o_a_i" to other, "noop" to name, "n_e" to true, "r_c" to false, "lrmoop" to "", "a_u" to false,
                "m" to mapOf("m" to message, "t" to time, "tw" to time, "s" to true, "u_c" to if (i < 2) 1L else 0L, "t_t" to 0L))
        }
        database.reference.updateChildren(updates)
    }

    // A chat message becomes the conversation's last message for both people, one more unread for the receiver; a close-ties request
    // (becomeCloseTies) sets the sender's key in both people's c_t, and b once both keys are true. The receiver's side only when they have an account
    private fun sendMessage(request: Map<*, *>): Map<String, Any?> {
        if (listOf("truth_identifier", "sender_account_identifier", "receiver_account_identifier").any { request[it] == null }) {
            throw FirebaseFunctionsException("INVALID_ARGUMENT", FirebaseFunctionsException.Code.INVALID_ARGUMENT, "The message names no conversation.")
        }
        val truth = request["truth_identifier"] as String
        val sender = (request["sender_account_identifier"] as String).replace(".", "^")
        val receiver = request["receiver_account_identifier"] as String
        val sides = listOfNotNull(sender, receiver.takeIf { userIdOf(it) != null }?.replace(".", "^"))
        val database = FirebaseDatabase.getInstance()
        val updates = mutableMapOf<String, Any?>()
        val becomeCloseTies = request["becomeCloseTies"] as Boolean?
        if (becomeCloseTies != null) {
            val closeTies = (database.read(listOf(sender, "t", truth, "c_t")) as Map<*, *>? ?: emptyMap<String, Any?>()) + (sender to becomeCloseTies)
            val both = closeTies[sender] == true && closeTies[receiver.replace(".", "^")] == true
            for (side in sides) updates["$side/t/$truth/c_t"] = closeTies + ("b" to both)
        } else for (side in sides) {
            updates["$side/t/$truth/m"] = lastMessage(side, sender, truth, mapOf("m" to request["m"], "t" to request["t"], "tw" to request["t"],
                "s" to request["s"], "u" to request["u"], "a_p" to request["a_p"]))
        }
        deliver(updates)
        return emptyMap()
    }

    // The conversation's last message on one side (sender and side written with "^"): no one typing, and one more unread for the receiver
    private fun lastMessage(side: String, sender: String, truth: String, message: Map<String, Any?>) = message + mapOf("t_t" to 0L, "u_c" to
        if (side == sender) 0L else ((FirebaseDatabase.getInstance().read(listOf(side, "t", truth, "m", "u_c")) as Number?)?.toLong() ?: 0L) + 1)

    // What is sent is written for both people, but nothing under the preview account: its conversations stay the six demo rows
    private fun deliver(updates: Map<String, Any?>) =
        FirebaseDatabase.getInstance().reference.updateChildren(updates.filterKeys { !it.startsWith(PREVIEW_ACCOUNT.replace(".", "^") + "/") })

    // The read message (lrmoop) or the read Truth (p/t_r) is told on the other person's side of the conversation
    private fun sendReadReceipt(request: Map<*, *>): Map<String, Any?> {
        val other = request["receiver_identifier"] as String
        if (userIdOf(other) == null) return emptyMap()
        val node = "${other.replace(".", "^")}/t/${request["truth_identifier"]}"
        val updates = mutableMapOf<String, Any?>()
        request["message_identifier"]?.let { updates["$node/lrmoop"] = it }
        if (request["read_truth"] == true) updates["$node/p/t_r"] = true
        FirebaseDatabase.getInstance().reference.updateChildren(updates)
        return emptyMap()
    }

    // A Truth request to an account lands in its user document's truthRequests, under the sender's key
    private fun requestTruth(request: Map<*, *>): Map<String, Any?> {
        val uid = userIdOf(request["receipient_account_identifier"] as String) ?: return emptyMap()
        val sender = request["sender_account_identifier"] as String
        FirebaseFirestore.getInstance().collection(USERS).document(uid).update(mapOf("truthRequests.${sender.replace(".", "^")}" to mapOf(
            "sender_name" to request["sender_name"], "sender_account_identifier" to sender, "has_read" to false, "time" to System.currentTimeMillis() / 1000.0)))
        return emptyMap()
    }

    // Today's condition, unread until the end of the sender's day, lands in each chosen account's conversations with one of the sender's accounts
    private fun updateTodaysCondition(request: Map<*, *>): Map<String, Any?> {
        val senders = request["accounts"] as List<*>
        val offset = (request["seconds_from_utc"] as Number).toLong()
        val end = (System.currentTimeMillis() / 1000 + offset) / 86400 * 86400 + 86400 - offset
        val database = FirebaseDatabase.getInstance()
        val updates = mutableMapOf<String, Any?>()
        for (account in (request["sharedToAccounts"] as Map<*, *>).keys.map { it as String }.filter { userIdOf(it) != null }) {
            val key = account.replace(".", "^")
            (database.read(listOf(key, "t")) as Map<*, *>?)?.filterValues { (it as Map<*, *>)["o_a_i"] in senders }?.keys?.forEach {
                updates["$key/t/$it/c"] = mapOf("c" to request["todaysCondition"], "r" to false, "e" to end)
            }
        }
        database.reference.updateChildren(updates)
        return emptyMap()
    }

    // The leaver's conversations go from its list; the other person, where they have the conversation, finds it closed (r_c)
    private fun leave(account: String, truths: List<String>): Map<String, Any?> {
        val key = account.replace(".", "^")
        val database = FirebaseDatabase.getInstance()
        val updates = mutableMapOf<String, Any?>()
        for (truth in truths) {
            val otherKey = truth.split("=").take(2).firstOrNull { it != key } // "<sender>=<receiver>=<created time>", "." written "^"
            updates["$key/t_l/$truth"] = null
            updates["$key/t/$truth"] = null
            if (otherKey != null && database.read(listOf(otherKey, "t", truth)) != null) updates["$otherKey/t/$truth/r_c"] = true
        }
        database.reference.updateChildren(updates)
        return emptyMap()
    }

    // No store here issues a purchase token, so none is accepted
    private fun purchaseRefused() = FirebaseFunctionsException("INVALID_ARGUMENT", FirebaseFunctionsException.Code.INVALID_ARGUMENT,
        "The purchase could not be verified.")

    // Past FREE_TRUTH_SENDS an account without a monthly subscription in force is told its send limit is reached and nothing is sent.
    // A new Truth creates the conversation under both people's accounts in the Realtime Database: the list entry (t_l) and the truth node the app reads;
    // an additional one (Send Truth, Custom Truth Ask from a chat) becomes the conversation's last message for both, as a Truth reply
    private fun sendTruth(request: Map<*, *>): Map<String, Any?> {
        if (request["buyOneSend"] == true) throw purchaseRefused()
        val sender = request["sender_account_identifier"] as String
        val senderKey = sender.replace(".", "^")
        val senderUid = userIdOf(sender)
        val subscriptionEnd = senderUid?.let { FirebaseFirestore.getInstance().documents["$USERS/$it"]?.get("monthlySubscriptionsExpirationDate") } as Number?
        if (truthsSent.getOrDefault(sender, 0) >= FREE_TRUTH_SENDS && (subscriptionEnd?.toDouble() ?: 0.0) <= System.currentTimeMillis() / 1000.0) {
            return mapOf("sendLimitReachedTexts" to listOf("Send Limit Reached",
                "You have sent your $FREE_TRUTH_SENDS free Truths. Buy one more send, or subscribe to send unlimited Truths and Truth requests."))
        }
        truthsSent[sender] = truthsSent.getOrDefault(sender, 0) + 1
        (request["truth_request_sender_identifier"] as String?)?.let { requester -> // a requested Truth answers the request: it leaves the sender's New sheet
            senderUid?.let { FirebaseFirestore.getInstance().collection(USERS).document(it).update(mapOf("truthRequests.$requester" to FieldValue.delete())) }
        }
        val receiver = request["receipient_account_identifier"] as String
        val receiverHasAccount = userIdOf(receiver) != null
        val now = System.currentTimeMillis() / 1000
        if (request["isSendingAdditionalTruth"] == true) {
            val truth = request["truth_identifier"] as String
            val creator = request["currentUserIsTruthCreator"] as Boolean
            val asking = request["isAskingCustomTruth"] == true
            // with an m, which the list and the chat need of a last message, and agreed, which a Send Truth reply is drawn with
            val message = mapOf("m" to request["justifications"], "reply" to request["justifications"], "disagreed_rating" to request["rating"],
                "t_a_s" to creator.takeIf { asking }, "agreed" to false.takeUnless { asking }, "s" to creator, "t" to now.toDouble(), "tw" to now.toDouble())
            deliver(listOfNotNull(sender, receiver.takeIf { receiverHasAccount }).map { it.replace(".", "^") }
                .associate { "$it/t/$truth/m" to lastMessage(it, senderKey, truth, message) })
            return mapOf("truth_identifier" to truth)
        }
        val truth = "$senderKey=${receiver.replace(".", "^")}=$now"
        val justifications = request["justifications"] as String? ?: ""
        val updates = mutableMapOf<String, Any?>()
        for ((account, other, unread) in listOf(Triple(sender, receiver, 0L), Triple(receiver, sender, 1L))) {
            if (account == receiver && !receiverHasAccount) continue
            val key = account.replace(".", "^")
            val name = userIdOf(other)?.let { FirebaseFirestore.getInstance().documents["$USERS/$it"]?.get("name") } ?: ""
            val message = mapOf("m" to justifications, "t" to now.toDouble(), "tw" to now.toDouble(), "s" to true, "t_t" to 0L, "u_c" to unread)
            updates["$key/t_l/$truth"] = true
            updates["$key/t/$truth"] = mapOf("o_a_i" to other, "r_c" to false, "noop" to name, "lrmoop" to "", "n_e" to true,
                "a_u" to (request["attachments_fully_unlocked"] == true), "m" to message)
        }
        deliver(updates)
        return mapOf("truth_identifier" to truth, "receiverHadAccount" to receiverHasAccount, "receiverWasActive" to receiverHasAccount)
    }

    private fun userIdOf(account: String) = FirebaseFirestore.getInstance().documents.entries
        .firstOrNull { it.key.startsWith("$USERS/") && (it.value["account_identifiers"] as? List<*>)?.contains(account) == true }
        ?.key?.substringAfter('/')

    companion object {
        private const val PREVIEW_ACCOUNT = "preview.account@mail.example"
        private const val PREVIEW_PARTNER = "user_two@mail.example"
        const val PREVIEW_VERIFICATION_CODE = "PREVIEW_VERIFICATION_CODE"
        const val FREE_TRUTH_SENDS = 3
        private const val USERS = "users"
        private val instance = FirebaseFunctions()
        @JvmStatic fun getInstance(): FirebaseFunctions = instance
    }
}
