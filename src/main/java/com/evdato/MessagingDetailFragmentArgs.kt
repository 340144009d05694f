/*
 * Holds the twenty-five arguments of a messaging detail screen and converts them to and from the
 * two containers Android uses for navigation arguments, a Bundle and a SavedStateHandle. toBundle
 * and toSavedStateHandle write each property under a fixed string key, and the companion's
 * fromBundle and fromSavedStateHandle read the same keys back and pass the values positionally to
 * the constructor, so a write followed by a read restores the same property values. On the read
 * side every key is required: a missing key throws IllegalArgumentException, and a null value also
 * throws for every argument except todaysConditionSentDate. The instance is immutable, so neither
 * write method depends on the other, and both can be called any number of times in any order.
 */
package com.evdato

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * Immutable argument holder marked with the NavArgs interface. The constructor takes seven
 * non-null Strings, two String arrays, eleven Booleans, four Longs and one nullable String, in the
 * order fromBundle and fromSavedStateHandle pass them. Because this is a data class, equals and
 * hashCode compare fileUrls and statusUrls by array identity, not by content. Two instances built
 * from separate arrays holding the same URLs are therefore not equal. Keep this in mind before
 * using these objects as map keys or in equality checks.
 */
data class MessagingDetailFragmentArgs(
        val truthIdentifier: String,
        val otherAccountIdentifier: String,
        val accountIdentifier: String,
        val currentUserIsTruthCreator: Boolean,
        val truthCreatedTime: Long,
        val noop: String,
        val truthRating: Long,
        val truthJustifications: String,
        val fileUrls: Array<String>,
        val isSecondLayerMessageDetail: Boolean,
        val truthTexts: String,
        val isPlatonic: Boolean,
        val isPlainChat: Boolean,
        val isReceiverAlsoOneOfYourAccounts: Boolean,
        val statusUrls: Array<String>,
        val statusTexts: String,
        val hasUnreadStatusUpdate: Boolean,
        val todaysCondition: Long,
        val expirationTimeStamp: Long,
        val hasUnreadTodaysCondition: Boolean,
        val areCloseTies: Boolean,
        val selfSending: Boolean,
        val currentUserRequestedToBecomeCloseTies: Boolean,
        val theOtherUserRequestedToBecomeCloseTies: Boolean,
        val todaysConditionSentDate: String?
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        // A new, empty Bundle is built on every call, so the returned object is never shared with
        // this instance or with earlier results, and changes to it do not affect the properties.
        val result = Bundle()
        // Several keys are snake_case (truth_identifier, other_account_identifier,
        // account_identifier, file_urls, truth_texts, status_urls, status_texts), while the rest
        // repeat the property name. fromBundle reads exactly these strings, so renaming a key here
        // without changing it there makes that read throw the "missing" exception.
        result.putString("truth_identifier", this.truthIdentifier)
        result.putString("other_account_identifier", this.otherAccountIdentifier)
        result.putString("account_identifier", this.accountIdentifier)
        // Booleans and Longs go in through the typed primitive setters. fromBundle reads them back
        // with getBoolean and getLong, so the setter and getter types must stay paired for each
        // key.
        result.putBoolean("currentUserIsTruthCreator", this.currentUserIsTruthCreator)
        result.putLong("truthCreatedTime", this.truthCreatedTime)
        // noop is written exactly like the other required Strings, and fromBundle rejects it if it
        // is absent or null.
        result.putString("noop", this.noop)
        result.putLong("truthRating", this.truthRating)
        result.putString("truthJustifications", this.truthJustifications)
        // The String arrays are stored with putStringArray, which matches the getStringArray call
        // in fromBundle. Storing them any other way would make that getter return null, and
        // fromBundle would then throw.
        result.putStringArray("file_urls", this.fileUrls)
        result.putBoolean("isSecondLayerMessageDetail", this.isSecondLayerMessageDetail)
        result.putString("truth_texts", this.truthTexts)
        result.putBoolean("isPlatonic", this.isPlatonic)
        result.putBoolean("isPlainChat", this.isPlainChat)
        result.putBoolean("isReceiverAlsoOneOfYourAccounts", this.isReceiverAlsoOneOfYourAccounts)
        result.putStringArray("status_urls", this.statusUrls)
        result.putString("status_texts", this.statusTexts)
        result.putBoolean("hasUnreadStatusUpdate", this.hasUnreadStatusUpdate)
        // todaysCondition and expirationTimeStamp are Longs and are stored with putLong, like
        // truthCreatedTime and truthRating above.
        result.putLong("todaysCondition", this.todaysCondition)
        result.putLong("expirationTimeStamp", this.expirationTimeStamp)
        result.putBoolean("hasUnreadTodaysCondition", this.hasUnreadTodaysCondition)
        result.putBoolean("areCloseTies", this.areCloseTies)
        result.putBoolean("selfSending", this.selfSending)
        // The two close-ties request flags are separate keys with distinct names. Swapping their
        // values here would not be detected anywhere, because both are plain Booleans.
        result.putBoolean("currentUserRequestedToBecomeCloseTies",
                this.currentUserRequestedToBecomeCloseTies)
        result.putBoolean("theOtherUserRequestedToBecomeCloseTies",
                this.theOtherUserRequestedToBecomeCloseTies)
        // This is the only nullable property. putString with a null value still creates the key,
        // so fromBundle's containsKey check passes and the null is read back as null rather than
        // raising the "missing" exception.
        result.putString("todaysConditionSentDate", this.todaysConditionSentDate)
        // The caller receives a Bundle holding all twenty-five keys, including
        // todaysConditionSentDate even when its value is null.
        return result
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        // The SavedStateHandle is created empty with its no-argument constructor and filled with
        // the same twenty-five keys toBundle uses, so either container can be read by its matching
        // from method.
        val result = SavedStateHandle()
        // set stores each value under the key as given. Primitive properties go in as boxed
        // Boolean and Long objects, which fromSavedStateHandle reads back into nullable boxed
        // locals.
        result.set("truth_identifier", this.truthIdentifier)
        result.set("other_account_identifier", this.otherAccountIdentifier)
        result.set("account_identifier", this.accountIdentifier)
        result.set("currentUserIsTruthCreator", this.currentUserIsTruthCreator)
        // truthCreatedTime goes in as a Long. fromSavedStateHandle reads this key as Long, so a
        // value written as an Int under this key by other code would not read back as a Long.
        result.set("truthCreatedTime", this.truthCreatedTime)
        result.set("noop", this.noop)
        result.set("truthRating", this.truthRating)
        result.set("truthJustifications", this.truthJustifications)
        // The arrays are stored as Array<String>, the same type fromSavedStateHandle reads from
        // file_urls and status_urls.
        result.set("file_urls", this.fileUrls)
        result.set("isSecondLayerMessageDetail", this.isSecondLayerMessageDetail)
        result.set("truth_texts", this.truthTexts)
        result.set("isPlatonic", this.isPlatonic)
        result.set("isPlainChat", this.isPlainChat)
        result.set("isReceiverAlsoOneOfYourAccounts", this.isReceiverAlsoOneOfYourAccounts)
        result.set("status_urls", this.statusUrls)
        result.set("status_texts", this.statusTexts)
        result.set("hasUnreadStatusUpdate", this.hasUnreadStatusUpdate)
        result.set("todaysCondition", this.todaysCondition)
        result.set("expirationTimeStamp", this.expirationTimeStamp)
        result.set("hasUnreadTodaysCondition", this.hasUnreadTodaysCondition)
        result.set("areCloseTies", this.areCloseTies)
        result.set("selfSending", this.selfSending)
        result.set("currentUserRequestedToBecomeCloseTies",
                this.currentUserRequestedToBecomeCloseTies)
        result.set("theOtherUserRequestedToBecomeCloseTies",
                this.theOtherUserRequestedToBecomeCloseTies)
        // The key is set even when todaysConditionSentDate is null. fromSavedStateHandle only
        // requires the key to be present for this argument and accepts a null value.
        result.set("todaysConditionSentDate", this.todaysConditionSentDate)
        // The returned handle is new and unshared, like the Bundle from toBundle.
        return result
    }

    /**
     * The companion holds the two factories that rebuild an instance. Each one validates every key
     * in declaration order and throws on the first problem, so one exception reports only the
     * first bad argument even if several are wrong.
     */
    companion object {
        /**
         * JvmStatic exposes fromBundle as a static method to Java callers, in addition to access
         * through the companion.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): MessagingDetailFragmentArgs {
            // The class's own loader is assigned before the first get call, because a Bundle
            // unpacks its contents lazily on first access. Setting the loader after a read would
            // not change how the contents were already unpacked.
            bundle.classLoader =
                    MessagingDetailFragmentArgs::class.java.classLoader
            // Required non-null String pattern, repeated for each String key. An absent key throws
            // the "Required argument ... is missing" exception. A key that is present but maps to
            // null throws the "marked as non-null" exception instead. The two messages let a
            // caller tell a missing key from a null value.
            val __truthIdentifier : String?
            if (bundle.containsKey("truth_identifier")) {
                __truthIdentifier = bundle.getString("truth_identifier")
                // This check also covers a key that holds a value of another type, because
                // getString returns null when the stored value is not a String. For example, an
                // Int stored under truth_identifier would report "marked as non-null but was
                // passed a null value".
                if (__truthIdentifier == null) {
                    throw IllegalArgumentException(
                            "Argument \"truth_identifier\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truth_identifier\" is missing and does not have an android:defaultValue")
            }
            val __otherAccountIdentifier : String?
            if (bundle.containsKey("other_account_identifier")) {
                __otherAccountIdentifier = bundle.getString("other_account_identifier")
                if (__otherAccountIdentifier == null) {
                    throw IllegalArgumentException(
                            "Argument \"other_account_identifier\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"other_account_identifier\" is missing and does not have an android:defaultValue")
            }
            val __accountIdentifier : String?
            if (bundle.containsKey("account_identifier")) {
                __accountIdentifier = bundle.getString("account_identifier")
                if (__accountIdentifier == null) {
                    throw IllegalArgumentException(
                            "Argument \"account_identifier\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"account_identifier\" is missing and does not have an android:defaultValue")
            }
            // Boolean keys only check for presence, because getBoolean cannot return null. If the
            // key holds a value of another type, getBoolean falls back to false. For example, a
            // String "true" stored under currentUserIsTruthCreator passes containsKey and reads as
            // false without an exception.
            val __currentUserIsTruthCreator : Boolean
            if (bundle.containsKey("currentUserIsTruthCreator")) {
                __currentUserIsTruthCreator = bundle.getBoolean("currentUserIsTruthCreator")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"currentUserIsTruthCreator\" is missing and does not have an android:defaultValue")
            }
            // Long keys follow the same presence-only rule. getLong returns 0L when the stored
            // value is not a Long, so an Int 5 stored under truthCreatedTime passes the check and
            // comes back as 0.
            val __truthCreatedTime : Long
            if (bundle.containsKey("truthCreatedTime")) {
                __truthCreatedTime = bundle.getLong("truthCreatedTime")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truthCreatedTime\" is missing and does not have an android:defaultValue")
            }
            // Like the other required Strings, noop must be present and non-null; an empty string
            // is accepted.
            val __noop : String?
            if (bundle.containsKey("noop")) {
                __noop = bundle.getString("noop")
                if (__noop == null) {
                    throw IllegalArgumentException(
                            "Argument \"noop\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"noop\" is missing and does not have an android:defaultValue")
            }
            // truthRating is read with getLong, so a mistyped value silently becomes 0L, as with
            // truthCreatedTime.
            val __truthRating : Long
            if (bundle.containsKey("truthRating")) {
                __truthRating = bundle.getLong("truthRating")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truthRating\" is missing and does not have an android:defaultValue")
            }
            val __truthJustifications : String?
            if (bundle.containsKey("truthJustifications")) {
                __truthJustifications = bundle.getString("truthJustifications")
                if (__truthJustifications == null) {
                    throw IllegalArgumentException(
                            "Argument \"truthJustifications\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truthJustifications\" is missing and does not have an android:defaultValue")
            }
            // getStringArray returns null for an absent value or one of another type, such as an
            // ArrayList. Either case reaches the "marked as non-null" exception, so only a real
            // String array gets past this block.
            val __fileUrls : Array<String>?
            if (bundle.containsKey("file_urls")) {
                __fileUrls = bundle.getStringArray("file_urls")
                if (__fileUrls == null) {
                    throw IllegalArgumentException(
                            "Argument \"file_urls\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"file_urls\" is missing and does not have an android:defaultValue")
            }
            // isSecondLayerMessageDetail follows the Boolean rule: the key must be present, and a
            // value of the wrong type reads as false.
            val __isSecondLayerMessageDetail : Boolean
            if (bundle.containsKey("isSecondLayerMessageDetail")) {
                __isSecondLayerMessageDetail =
                        bundle.getBoolean("isSecondLayerMessageDetail")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"isSecondLayerMessageDetail\" is missing and does not have an android:defaultValue")
            }
            val __truthTexts : String?
            if (bundle.containsKey("truth_texts")) {
                __truthTexts = bundle.getString("truth_texts")
                if (__truthTexts == null) {
                    throw IllegalArgumentException(
                            "Argument \"truth_texts\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truth_texts\" is missing and does not have an android:defaultValue")
            }
            val __isPlatonic : Boolean
            if (bundle.containsKey("isPlatonic")) {
                __isPlatonic = bundle.getBoolean("isPlatonic")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"isPlatonic\" is missing and does not have an android:defaultValue")
            }
            val __isPlainChat : Boolean
            if (bundle.containsKey("isPlainChat")) {
                __isPlainChat = bundle.getBoolean("isPlainChat")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"isPlainChat\" is missing and does not have an android:defaultValue")
            }
            val __isReceiverAlsoOneOfYourAccounts : Boolean
            if (bundle.containsKey("isReceiverAlsoOneOfYourAccounts")) {
                __isReceiverAlsoOneOfYourAccounts =
                        bundle.getBoolean("isReceiverAlsoOneOfYourAccounts")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"isReceiverAlsoOneOfYourAccounts\" is missing and does not have an android:defaultValue")
            }
            // status_urls is validated exactly like file_urls. An empty array is accepted; only an
            // absent key or a null value throws.
            val __statusUrls : Array<String>?
            if (bundle.containsKey("status_urls")) {
                __statusUrls = bundle.getStringArray("status_urls")
                if (__statusUrls == null) {
                    throw IllegalArgumentException(
                            "Argument \"status_urls\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"status_urls\" is missing and does not have an android:defaultValue")
            }
            val __statusTexts : String?
            if (bundle.containsKey("status_texts")) {
                __statusTexts = bundle.getString("status_texts")
                if (__statusTexts == null) {
                    throw IllegalArgumentException(
                            "Argument \"status_texts\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"status_texts\" is missing and does not have an android:defaultValue")
            }
            val __hasUnreadStatusUpdate : Boolean
            if (bundle.containsKey("hasUnreadStatusUpdate")) {
                __hasUnreadStatusUpdate = bundle.getBoolean("hasUnreadStatusUpdate")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"hasUnreadStatusUpdate\" is missing and does not have an android:defaultValue")
            }
            // todaysCondition and expirationTimeStamp, read next, use the same getLong presence
            // check, so both default to 0L on a type mismatch rather than failing.
            val __todaysCondition : Long
            if (bundle.containsKey("todaysCondition")) {
                __todaysCondition = bundle.getLong("todaysCondition")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"todaysCondition\" is missing and does not have an android:defaultValue")
            }
            val __expirationTimeStamp : Long
            if (bundle.containsKey("expirationTimeStamp")) {
                __expirationTimeStamp = bundle.getLong("expirationTimeStamp")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"expirationTimeStamp\" is missing and does not have an android:defaultValue")
            }
            val __hasUnreadTodaysCondition : Boolean
            if (bundle.containsKey("hasUnreadTodaysCondition")) {
                __hasUnreadTodaysCondition = bundle.getBoolean("hasUnreadTodaysCondition")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"hasUnreadTodaysCondition\" is missing and does not have an android:defaultValue")
            }
            val __areCloseTies : Boolean
            if (bundle.containsKey("areCloseTies")) {
                __areCloseTies = bundle.getBoolean("areCloseTies")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"areCloseTies\" is missing and does not have an android:defaultValue")
            }
            val __selfSending : Boolean
            if (bundle.containsKey("selfSending")) {
                __selfSending = bundle.getBoolean("selfSending")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"selfSending\" is missing and does not have an android:defaultValue")
            }
            // The two close-ties request flags are read under separate keys. Reversing them in the
            // constructor call below would compile, because both are Booleans.
            val __currentUserRequestedToBecomeCloseTies : Boolean
            if (bundle.containsKey("currentUserRequestedToBecomeCloseTies")) {
                __currentUserRequestedToBecomeCloseTies =
                        bundle.getBoolean("currentUserRequestedToBecomeCloseTies")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"currentUserRequestedToBecomeCloseTies\" is missing and does not have an android:defaultValue")
            }
            val __theOtherUserRequestedToBecomeCloseTies : Boolean
            if (bundle.containsKey("theOtherUserRequestedToBecomeCloseTies")) {
                __theOtherUserRequestedToBecomeCloseTies =
                        bundle.getBoolean("theOtherUserRequestedToBecomeCloseTies")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"theOtherUserRequestedToBecomeCloseTies\" is missing and does not have an android:defaultValue")
            }
            // This is the only argument where null is allowed. The key must still exist, so a
            // Bundle with "todaysConditionSentDate" mapped to null yields a null property, while a
            // Bundle without the key throws. A value of another type also reads as null here.
            val __todaysConditionSentDate : String?
            if (bundle.containsKey("todaysConditionSentDate")) {
                __todaysConditionSentDate = bundle.getString("todaysConditionSentDate")
            } else {
                throw IllegalArgumentException(
                        "Required argument \"todaysConditionSentDate\" is missing and does not have an android:defaultValue")
            }
            // The constructor arguments are positional and must follow the property declaration
            // order. Many neighbours share a type (three adjacent Strings, runs of Booleans, and
            // Long pairs), so a swap would compile and silently mislabel values. Every non-null
            // local is known non-null here, because each null path above throws.
            return MessagingDetailFragmentArgs(__truthIdentifier, __otherAccountIdentifier,
                    __accountIdentifier, __currentUserIsTruthCreator, __truthCreatedTime, __noop,
                    __truthRating, __truthJustifications, __fileUrls, __isSecondLayerMessageDetail,
                    __truthTexts, __isPlatonic, __isPlainChat, __isReceiverAlsoOneOfYourAccounts,
                    __statusUrls, __statusTexts, __hasUnreadStatusUpdate, __todaysCondition,
                    __expirationTimeStamp, __hasUnreadTodaysCondition, __areCloseTies, __selfSending,
                    __currentUserRequestedToBecomeCloseTies,
                    __theOtherUserRequestedToBecomeCloseTies, __todaysConditionSentDate)
        }

        /**
         * Reads the same keys from a SavedStateHandle. No class loader is set, since the handle
         * holds values directly. Boolean and Long locals are declared nullable so that a key
         * present with a null value can be detected. That case gets a "does not support null
         * values" message, which differs from the Bundle path, where primitives could not be null.
         */
        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                MessagingDetailFragmentArgs {
            val __truthIdentifier : String?
            if (savedStateHandle.contains("truth_identifier")) {
                // The indexed get is generic, and the expected type comes from the local's
                // declared type. A value of another type stored under this key fails the cast with
                // a ClassCastException, not an IllegalArgumentException. This is unlike
                // fromBundle, which turns mismatches into null or a default.
                __truthIdentifier = savedStateHandle["truth_identifier"]
                if (__truthIdentifier == null) {
                    throw IllegalArgumentException(
                            "Argument \"truth_identifier\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truth_identifier\" is missing and does not have an android:defaultValue")
            }
            val __otherAccountIdentifier : String?
            if (savedStateHandle.contains("other_account_identifier")) {
                __otherAccountIdentifier = savedStateHandle["other_account_identifier"]
                if (__otherAccountIdentifier == null) {
                    throw IllegalArgumentException(
                            "Argument \"other_account_identifier\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"other_account_identifier\" is missing and does not have an android:defaultValue")
            }
            val __accountIdentifier : String?
            if (savedStateHandle.contains("account_identifier")) {
                __accountIdentifier = savedStateHandle["account_identifier"]
                if (__accountIdentifier == null) {
                    throw IllegalArgumentException(
                            "Argument \"account_identifier\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"account_identifier\" is missing and does not have an android:defaultValue")
            }
            // Boolean? allows a stored null to be caught here. After the throwing null check, the
            // value is used as a non-null Boolean in the constructor call at the end.
            val __currentUserIsTruthCreator : Boolean?
            if (savedStateHandle.contains("currentUserIsTruthCreator")) {
                __currentUserIsTruthCreator = savedStateHandle["currentUserIsTruthCreator"]
                if (__currentUserIsTruthCreator == null) {
                    throw IllegalArgumentException(
                            "Argument \"currentUserIsTruthCreator\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"currentUserIsTruthCreator\" is missing and does not have an android:defaultValue")
            }
            // The cast to Long is strict, so the handle must hold a java Long here. A value stored
            // as an Int, for example set("truthCreatedTime", 5), fails the cast instead of
            // widening to 5L.
            val __truthCreatedTime : Long?
            if (savedStateHandle.contains("truthCreatedTime")) {
                __truthCreatedTime = savedStateHandle["truthCreatedTime"]
                if (__truthCreatedTime == null) {
                    throw IllegalArgumentException(
                            "Argument \"truthCreatedTime\" of type long does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truthCreatedTime\" is missing and does not have an android:defaultValue")
            }
            // noop gets the same presence and non-null checks as the other required Strings.
            val __noop : String?
            if (savedStateHandle.contains("noop")) {
                __noop = savedStateHandle["noop"]
                if (__noop == null) {
                    throw IllegalArgumentException(
                            "Argument \"noop\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"noop\" is missing and does not have an android:defaultValue")
            }
            // truthRating follows the Long rule above: present, non-null, and stored as a Long.
            val __truthRating : Long?
            if (savedStateHandle.contains("truthRating")) {
                __truthRating = savedStateHandle["truthRating"]
                if (__truthRating == null) {
                    throw IllegalArgumentException(
                            "Argument \"truthRating\" of type long does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truthRating\" is missing and does not have an android:defaultValue")
            }
            val __truthJustifications : String?
            if (savedStateHandle.contains("truthJustifications")) {
                __truthJustifications = savedStateHandle["truthJustifications"]
                if (__truthJustifications == null) {
                    throw IllegalArgumentException(
                            "Argument \"truthJustifications\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truthJustifications\" is missing and does not have an android:defaultValue")
            }
            // The value must be present, non-null and castable to Array<String>. An empty array
            // passes.
            val __fileUrls : Array<String>?
            if (savedStateHandle.contains("file_urls")) {
                __fileUrls = savedStateHandle["file_urls"]
                if (__fileUrls == null) {
                    throw IllegalArgumentException(
                            "Argument \"file_urls\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"file_urls\" is missing and does not have an android:defaultValue")
            }
            // The flags from here on use the boxed-Boolean pattern: a missing key gives the
            // "missing" message, and a null value gives the "of type boolean does not support null
            // values" message.
            val __isSecondLayerMessageDetail : Boolean?
            if (savedStateHandle.contains("isSecondLayerMessageDetail")) {
                __isSecondLayerMessageDetail = savedStateHandle["isSecondLayerMessageDetail"]
                if (__isSecondLayerMessageDetail == null) {
                    throw IllegalArgumentException(
                            "Argument \"isSecondLayerMessageDetail\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"isSecondLayerMessageDetail\" is missing and does not have an android:defaultValue")
            }
            val __truthTexts : String?
            if (savedStateHandle.contains("truth_texts")) {
                __truthTexts = savedStateHandle["truth_texts"]
                if (__truthTexts == null) {
                    throw IllegalArgumentException(
                            "Argument \"truth_texts\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"truth_texts\" is missing and does not have an android:defaultValue")
            }
            val __isPlatonic : Boolean?
            if (savedStateHandle.contains("isPlatonic")) {
                __isPlatonic = savedStateHandle["isPlatonic"]
                if (__isPlatonic == null) {
                    throw IllegalArgumentException(
                            "Argument \"isPlatonic\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"isPlatonic\" is missing and does not have an android:defaultValue")
            }
            val __isPlainChat : Boolean?
            if (savedStateHandle.contains("isPlainChat")) {
                __isPlainChat = savedStateHandle["isPlainChat"]
                if (__isPlainChat == null) {
                    throw IllegalArgumentException(
                            "Argument \"isPlainChat\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"isPlainChat\" is missing and does not have an android:defaultValue")
            }
            val __isReceiverAlsoOneOfYourAccounts : Boolean?
            if (savedStateHandle.contains("isReceiverAlsoOneOfYourAccounts")) {
                __isReceiverAlsoOneOfYourAccounts =
                        savedStateHandle["isReceiverAlsoOneOfYourAccounts"]
                if (__isReceiverAlsoOneOfYourAccounts == null) {
                    throw IllegalArgumentException(
                            "Argument \"isReceiverAlsoOneOfYourAccounts\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"isReceiverAlsoOneOfYourAccounts\" is missing and does not have an android:defaultValue")
            }
            // status_urls mirrors file_urls: a missing key and a null value each throw their own
            // exception.
            val __statusUrls : Array<String>?
            if (savedStateHandle.contains("status_urls")) {
                __statusUrls = savedStateHandle["status_urls"]
                if (__statusUrls == null) {
                    throw IllegalArgumentException(
                            "Argument \"status_urls\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"status_urls\" is missing and does not have an android:defaultValue")
            }
            val __statusTexts : String?
            if (savedStateHandle.contains("status_texts")) {
                __statusTexts = savedStateHandle["status_texts"]
                if (__statusTexts == null) {
                    throw IllegalArgumentException(
                            "Argument \"status_texts\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"status_texts\" is missing and does not have an android:defaultValue")
            }
            val __hasUnreadStatusUpdate : Boolean?
            if (savedStateHandle.contains("hasUnreadStatusUpdate")) {
                __hasUnreadStatusUpdate = savedStateHandle["hasUnreadStatusUpdate"]
                if (__hasUnreadStatusUpdate == null) {
                    throw IllegalArgumentException(
                            "Argument \"hasUnreadStatusUpdate\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"hasUnreadStatusUpdate\" is missing and does not have an android:defaultValue")
            }
            // todaysCondition and expirationTimeStamp are strict Long reads, like
            // truthCreatedTime.
            val __todaysCondition : Long?
            if (savedStateHandle.contains("todaysCondition")) {
                __todaysCondition = savedStateHandle["todaysCondition"]
                if (__todaysCondition == null) {
                    throw IllegalArgumentException(
                            "Argument \"todaysCondition\" of type long does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"todaysCondition\" is missing and does not have an android:defaultValue")
            }
            val __expirationTimeStamp : Long?
            if (savedStateHandle.contains("expirationTimeStamp")) {
                __expirationTimeStamp = savedStateHandle["expirationTimeStamp"]
                if (__expirationTimeStamp == null) {
                    throw IllegalArgumentException(
                            "Argument \"expirationTimeStamp\" of type long does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"expirationTimeStamp\" is missing and does not have an android:defaultValue")
            }
            val __hasUnreadTodaysCondition : Boolean?
            if (savedStateHandle.contains("hasUnreadTodaysCondition")) {
                __hasUnreadTodaysCondition = savedStateHandle["hasUnreadTodaysCondition"]
                if (__hasUnreadTodaysCondition == null) {
                    throw IllegalArgumentException(
                            "Argument \"hasUnreadTodaysCondition\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"hasUnreadTodaysCondition\" is missing and does not have an android:defaultValue")
            }
            val __areCloseTies : Boolean?
            if (savedStateHandle.contains("areCloseTies")) {
                __areCloseTies = savedStateHandle["areCloseTies"]
                if (__areCloseTies == null) {
                    throw IllegalArgumentException(
                            "Argument \"areCloseTies\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"areCloseTies\" is missing and does not have an android:defaultValue")
            }
            val __selfSending : Boolean?
            if (savedStateHandle.contains("selfSending")) {
                __selfSending = savedStateHandle["selfSending"]
                if (__selfSending == null) {
                    throw IllegalArgumentException(
                            "Argument \"selfSending\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"selfSending\" is missing and does not have an android:defaultValue")
            }
            // The order of these two close-ties reads does not matter, but their keys must match
            // those written by toSavedStateHandle.
            val __currentUserRequestedToBecomeCloseTies : Boolean?
            if (savedStateHandle.contains("currentUserRequestedToBecomeCloseTies")) {
                __currentUserRequestedToBecomeCloseTies =
                        savedStateHandle["currentUserRequestedToBecomeCloseTies"]
                if (__currentUserRequestedToBecomeCloseTies == null) {
                    throw IllegalArgumentException(
                            "Argument \"currentUserRequestedToBecomeCloseTies\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"currentUserRequestedToBecomeCloseTies\" is missing and does not have an android:defaultValue")
            }
            val __theOtherUserRequestedToBecomeCloseTies : Boolean?
            if (savedStateHandle.contains("theOtherUserRequestedToBecomeCloseTies")) {
                __theOtherUserRequestedToBecomeCloseTies =
                        savedStateHandle["theOtherUserRequestedToBecomeCloseTies"]
                if (__theOtherUserRequestedToBecomeCloseTies == null) {
                    throw IllegalArgumentException(
                            "Argument \"theOtherUserRequestedToBecomeCloseTies\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException(
                        "Required argument \"theOtherUserRequestedToBecomeCloseTies\" is missing and does not have an android:defaultValue")
            }
            // No null check is made here, so a present key holding null produces a null
            // todaysConditionSentDate, matching fromBundle. A missing key still throws.
            val __todaysConditionSentDate : String?
            if (savedStateHandle.contains("todaysConditionSentDate")) {
                __todaysConditionSentDate = savedStateHandle["todaysConditionSentDate"]
            } else {
                throw IllegalArgumentException(
                        "Required argument \"todaysConditionSentDate\" is missing and does not have an android:defaultValue")
            }
            // The same positional order as in fromBundle. The nullable boxed locals have been
            // null-checked, so they are treated as non-null Boolean and Long values in this call.
            return MessagingDetailFragmentArgs(__truthIdentifier, __otherAccountIdentifier,
                    __accountIdentifier, __currentUserIsTruthCreator, __truthCreatedTime, __noop,
                    __truthRating, __truthJustifications, __fileUrls, __isSecondLayerMessageDetail,
                    __truthTexts, __isPlatonic, __isPlainChat, __isReceiverAlsoOneOfYourAccounts,
                    __statusUrls, __statusTexts, __hasUnreadStatusUpdate, __todaysCondition,
                    __expirationTimeStamp, __hasUnreadTodaysCondition, __areCloseTies, __selfSending,
                    __currentUserRequestedToBecomeCloseTies,
                    __theOtherUserRequestedToBecomeCloseTies, __todaysConditionSentDate)
        }
    }
}
