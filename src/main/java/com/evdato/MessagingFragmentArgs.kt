/*
 * Converts the messaging screen's ten navigation arguments between a typed value and the two
 * key-value containers the Navigation library uses: a Bundle and a SavedStateHandle. toBundle and
 * toSavedStateHandle write each property under a fixed string key. fromBundle and
 * fromSavedStateHandle read those same keys back and rebuild the object, so the keys must match
 * across all four methods. Every key is required on read, and a missing one throws
 * IllegalArgumentException, even for the nullable strings. Keys mix snake_case and camelCase and
 * are written as literals, so renaming a property does not change its key.
 */
package com.evdato

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * Four identifiers may be null, but otherPersonName and the five flags may not; this nullability
 * decides which null checks the two readers perform.
 */
data class MessagingFragmentArgs(
    val truthIdentifier: String?,
    val scrollToMessageIdentifier: String?,
    val showSearchIconMessageIdentifier: String?,
    val accountIdentifier: String?,
    val otherPersonName: String,
    val isSecondLayer2: Boolean,
    val hasUnreadStatusUpdate2: Boolean,
    val hasUnreadTodayCondition2: Boolean,
    val hasCloseTiesPendingRequest2: Boolean,
    val notificationPressedWithMessageIdentifier2: Boolean
) : NavArgs {
  /**
   * Writes all ten values, nulls included, so a Bundle built here always passes fromBundle's
   * presence checks; a null string is stored as a present key that holds null.
   */
  fun toBundle(): Bundle {
    val result = Bundle()
    // Keys are not always the property names: truthIdentifier is stored as "truth_identifier", so
    // any code reading this Bundle directly must use these literal keys.
    result.putString("truth_identifier", this.truthIdentifier)
    result.putString("scrollToMessageIdentifier", this.scrollToMessageIdentifier)
    result.putString("showSearchIconMessageIdentifier", this.showSearchIconMessageIdentifier)
    result.putString("account_identifier", this.accountIdentifier)
    result.putString("otherPersonName", this.otherPersonName)
    result.putBoolean("isSecondLayer2", this.isSecondLayer2)
    result.putBoolean("hasUnreadStatusUpdate2", this.hasUnreadStatusUpdate2)
    result.putBoolean("hasUnreadTodayCondition2", this.hasUnreadTodayCondition2)
    result.putBoolean("hasCloseTiesPendingRequest2", this.hasCloseTiesPendingRequest2)
    // This flag's key is snake_case, unlike the four flags above, and must be spelled the same way
    // in both readers.
    result.putBoolean("notification_pressed_with_message_identifier2",
        this.notificationPressedWithMessageIdentifier2)
    return result
  }

  /**
   * Uses the same keys as toBundle, with the Booleans boxed into the handle, so
   * fromSavedStateHandle can read back anything written here.
   */
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("truth_identifier", this.truthIdentifier)
    result.set("scrollToMessageIdentifier", this.scrollToMessageIdentifier)
    result.set("showSearchIconMessageIdentifier", this.showSearchIconMessageIdentifier)
    result.set("account_identifier", this.accountIdentifier)
    result.set("otherPersonName", this.otherPersonName)
    result.set("isSecondLayer2", this.isSecondLayer2)
    result.set("hasUnreadStatusUpdate2", this.hasUnreadStatusUpdate2)
    result.set("hasUnreadTodayCondition2", this.hasUnreadTodayCondition2)
    result.set("hasCloseTiesPendingRequest2", this.hasCloseTiesPendingRequest2)
    result.set("notification_pressed_with_message_identifier2",
        this.notificationPressedWithMessageIdentifier2)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MessagingFragmentArgs {
      // Sets the class loader the Bundle uses when unparcelling its contents, before containsKey
      // and the getters read it.
      bundle.classLoader = MessagingFragmentArgs::class.java.getClassLoader()
      // For the nullable strings only presence is checked, not the value. A key mapped to null
      // yields null, but an absent key throws.
      val __truthIdentifier : String?
      if (bundle.containsKey("truth_identifier")) {
        __truthIdentifier = bundle.getString("truth_identifier")
      } else {
        throw IllegalArgumentException("Required argument \"truth_identifier\" is missing and does not have an android:defaultValue")
      }
      val __scrollToMessageIdentifier : String?
      if (bundle.containsKey("scrollToMessageIdentifier")) {
        __scrollToMessageIdentifier = bundle.getString("scrollToMessageIdentifier")
      } else {
        throw IllegalArgumentException("Required argument \"scrollToMessageIdentifier\" is missing and does not have an android:defaultValue")
      }
      val __showSearchIconMessageIdentifier : String?
      if (bundle.containsKey("showSearchIconMessageIdentifier")) {
        __showSearchIconMessageIdentifier = bundle.getString("showSearchIconMessageIdentifier")
      } else {
        throw IllegalArgumentException("Required argument \"showSearchIconMessageIdentifier\" is missing and does not have an android:defaultValue")
      }
      val __accountIdentifier : String?
      if (bundle.containsKey("account_identifier")) {
        __accountIdentifier = bundle.getString("account_identifier")
      } else {
        throw IllegalArgumentException("Required argument \"account_identifier\" is missing and does not have an android:defaultValue")
      }
      val __otherPersonName : String
      if (bundle.containsKey("otherPersonName")) {
        // otherPersonName is non-null, so a key that is present but holds null is rejected here
        // instead of reaching the constructor.
        __otherPersonName = bundle.getString("otherPersonName") ?:
            throw IllegalArgumentException("Argument \"otherPersonName\" is marked as non-null but was passed a null value.")
      } else {
        throw IllegalArgumentException("Required argument \"otherPersonName\" is missing and does not have an android:defaultValue")
      }
      val __isSecondLayer2 : Boolean
      if (bundle.containsKey("isSecondLayer2")) {
        // Bundle.getBoolean yields false when the key holds null or a value of another type, so a
        // present key never throws at this point.
        __isSecondLayer2 = bundle.getBoolean("isSecondLayer2")
      } else {
        throw IllegalArgumentException("Required argument \"isSecondLayer2\" is missing and does not have an android:defaultValue")
      }
      val __hasUnreadStatusUpdate2 : Boolean
      if (bundle.containsKey("hasUnreadStatusUpdate2")) {
        __hasUnreadStatusUpdate2 = bundle.getBoolean("hasUnreadStatusUpdate2")
      } else {
        throw IllegalArgumentException("Required argument \"hasUnreadStatusUpdate2\" is missing and does not have an android:defaultValue")
      }
      val __hasUnreadTodayCondition2 : Boolean
      if (bundle.containsKey("hasUnreadTodayCondition2")) {
        __hasUnreadTodayCondition2 = bundle.getBoolean("hasUnreadTodayCondition2")
      } else {
        throw IllegalArgumentException("Required argument \"hasUnreadTodayCondition2\" is missing and does not have an android:defaultValue")
      }
      val __hasCloseTiesPendingRequest2 : Boolean
      if (bundle.containsKey("hasCloseTiesPendingRequest2")) {
        __hasCloseTiesPendingRequest2 = bundle.getBoolean("hasCloseTiesPendingRequest2")
      } else {
        throw IllegalArgumentException("Required argument \"hasCloseTiesPendingRequest2\" is missing and does not have an android:defaultValue")
      }
      val __notificationPressedWithMessageIdentifier2 : Boolean
      if (bundle.containsKey("notification_pressed_with_message_identifier2")) {
        __notificationPressedWithMessageIdentifier2 =
            bundle.getBoolean("notification_pressed_with_message_identifier2")
      } else {
        throw IllegalArgumentException("Required argument \"notification_pressed_with_message_identifier2\" is missing and does not have an android:defaultValue")
      }
      // Arguments are positional and must follow the constructor's order; swapping two of the
      // Boolean flags would still compile but would mix them up.
      return MessagingFragmentArgs(__truthIdentifier, __scrollToMessageIdentifier,
          __showSearchIconMessageIdentifier, __accountIdentifier, __otherPersonName,
          __isSecondLayer2, __hasUnreadStatusUpdate2, __hasUnreadTodayCondition2,
          __hasCloseTiesPendingRequest2, __notificationPressedWithMessageIdentifier2)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): MessagingFragmentArgs {
      val __truthIdentifier : String?
      if (savedStateHandle.contains("truth_identifier")) {
        __truthIdentifier = savedStateHandle.get<String?>("truth_identifier")
      } else {
        throw IllegalArgumentException("Required argument \"truth_identifier\" is missing and does not have an android:defaultValue")
      }
      val __scrollToMessageIdentifier : String?
      if (savedStateHandle.contains("scrollToMessageIdentifier")) {
        __scrollToMessageIdentifier = savedStateHandle.get<String?>("scrollToMessageIdentifier")
      } else {
        throw IllegalArgumentException("Required argument \"scrollToMessageIdentifier\" is missing and does not have an android:defaultValue")
      }
      val __showSearchIconMessageIdentifier : String?
      if (savedStateHandle.contains("showSearchIconMessageIdentifier")) {
        __showSearchIconMessageIdentifier = savedStateHandle.get<String?>("showSearchIconMessageIdentifier")
      } else {
        throw IllegalArgumentException("Required argument \"showSearchIconMessageIdentifier\" is missing and does not have an android:defaultValue")
      }
      val __accountIdentifier : String?
      if (savedStateHandle.contains("account_identifier")) {
        __accountIdentifier = savedStateHandle.get<String?>("account_identifier")
      } else {
        throw IllegalArgumentException("Required argument \"account_identifier\" is missing and does not have an android:defaultValue")
      }
      // Declared nullable, unlike in fromBundle; the null check below lets Kotlin smart-cast it to
      // String for the constructor call.
      val __otherPersonName : String?
      if (savedStateHandle.contains("otherPersonName")) {
        __otherPersonName = savedStateHandle.get<String?>("otherPersonName")
        if (__otherPersonName == null) {
          throw IllegalArgumentException("Argument \"otherPersonName\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"otherPersonName\" is missing and does not have an android:defaultValue")
      }
      // The flags are read as Boolean? because the handle stores objects. A stored null throws a
      // type-specific error here, whereas fromBundle would quietly turn it into false.
      val __isSecondLayer2 : Boolean?
      if (savedStateHandle.contains("isSecondLayer2")) {
        __isSecondLayer2 = savedStateHandle.get<Boolean?>("isSecondLayer2")
        if (__isSecondLayer2 == null) {
          throw IllegalArgumentException("Argument \"isSecondLayer2\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isSecondLayer2\" is missing and does not have an android:defaultValue")
      }
      val __hasUnreadStatusUpdate2 : Boolean?
      if (savedStateHandle.contains("hasUnreadStatusUpdate2")) {
        __hasUnreadStatusUpdate2 = savedStateHandle.get<Boolean?>("hasUnreadStatusUpdate2")
        if (__hasUnreadStatusUpdate2 == null) {
          throw IllegalArgumentException("Argument \"hasUnreadStatusUpdate2\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"hasUnreadStatusUpdate2\" is missing and does not have an android:defaultValue")
      }
      val __hasUnreadTodayCondition2 : Boolean?
      if (savedStateHandle.contains("hasUnreadTodayCondition2")) {
        __hasUnreadTodayCondition2 = savedStateHandle.get<Boolean?>("hasUnreadTodayCondition2")
        if (__hasUnreadTodayCondition2 == null) {
          throw IllegalArgumentException("Argument \"hasUnreadTodayCondition2\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"hasUnreadTodayCondition2\" is missing and does not have an android:defaultValue")
      }
      val __hasCloseTiesPendingRequest2 : Boolean?
      if (savedStateHandle.contains("hasCloseTiesPendingRequest2")) {
        __hasCloseTiesPendingRequest2 = savedStateHandle.get<Boolean?>("hasCloseTiesPendingRequest2")
        if (__hasCloseTiesPendingRequest2 == null) {
          throw IllegalArgumentException("Argument \"hasCloseTiesPendingRequest2\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"hasCloseTiesPendingRequest2\" is missing and does not have an android:defaultValue")
      }
      val __notificationPressedWithMessageIdentifier2 : Boolean?
      if (savedStateHandle.contains("notification_pressed_with_message_identifier2")) {
        __notificationPressedWithMessageIdentifier2 =
            savedStateHandle.get<Boolean?>("notification_pressed_with_message_identifier2")
        if (__notificationPressedWithMessageIdentifier2 == null) {
          throw IllegalArgumentException("Argument \"notification_pressed_with_message_identifier2\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"notification_pressed_with_message_identifier2\" is missing and does not have an android:defaultValue")
      }
      // Each nullable local has passed its null check (or the method threw), so the smart casts
      // satisfy the constructor's non-null parameters.
      return MessagingFragmentArgs(__truthIdentifier, __scrollToMessageIdentifier,
          __showSearchIconMessageIdentifier, __accountIdentifier, __otherPersonName,
          __isSecondLayer2, __hasUnreadStatusUpdate2, __hasUnreadTodayCondition2,
          __hasCloseTiesPendingRequest2, __notificationPressedWithMessageIdentifier2)
    }
  }
}
