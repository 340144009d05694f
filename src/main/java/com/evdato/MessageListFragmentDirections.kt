/*
 * Builds the navigation requests that leave the message list screen. Each companion factory wraps
 * its arguments in a private data class, and that class's getArguments copies them into a fresh
 * Bundle under fixed string keys, which the receiving screen must read back under the same keys.
 * The extras action carries only an action id. The global action is taken from NavGraphDirections.
 */
package com.evdato

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The private constructor blocks instances, so callers reach these actions only through the
 * companion factories.
 */
class MessageListFragmentDirections private constructor() {
    /**
     * Because this is a data class, two requests are equal when all ten fields match. The four
     * nullable strings reach the Bundle as-is, so a null value still creates its key with a null
     * value.
     */
    private data class ActionMessageListFragmentToMessagingFragment(val truthIdentifier: String?, val scrollToMessageIdentifier: String?, val showSearchIconMessageIdentifier: String?, val accountIdentifier: String?, val otherPersonName: String, val isSecondLayer2: Boolean, val hasUnreadStatusUpdate2: Boolean, val hasUnreadTodayCondition2: Boolean, val hasCloseTiesPendingRequest2: Boolean, val notificationPressedWithMessageIdentifier2: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_messageListFragment_to_messagingFragment

        /**
         * Each call builds a new Bundle. Key spelling mixes snake case and camel case, and each
         * key has to match the argument name the destination reads exactly.
         */
        override fun getArguments(): Bundle
            {
                val result = Bundle()
                result.putString("truth_identifier", this.truthIdentifier)
                result.putString("scrollToMessageIdentifier", this.scrollToMessageIdentifier)
                result.putString("showSearchIconMessageIdentifier", this.showSearchIconMessageIdentifier)
                result.putString("account_identifier", this.accountIdentifier)
                result.putString("otherPersonName", this.otherPersonName)
                result.putBoolean("isSecondLayer2", this.isSecondLayer2)
                result.putBoolean("hasUnreadStatusUpdate2", this.hasUnreadStatusUpdate2)
                result.putBoolean("hasUnreadTodayCondition2", this.hasUnreadTodayCondition2)
                result.putBoolean("hasCloseTiesPendingRequest2", this.hasCloseTiesPendingRequest2)
                // The boolean key ends in "2", which keeps it apart from the string key
                // "notification_pressed_with_message_identifier" used by the second action.
                result.putBoolean("notification_pressed_with_message_identifier2", this.notificationPressedWithMessageIdentifier2)
                return result
            }
    }

    /**
     * Unlike the first action, every string field here is non-null. Four flags travel twice: once
     * as strings under plain keys and once as booleans under keys ending in "2".
     */
    private data class ActionMessageListFragmentToMessagingFragment2(val truthIdentifier: String, val scrollToMessageIdentifier: String, val notificationPressedWithMessageIdentifier: String, val showSearchIconMessageIdentifier: String, val accountIdentifier: String, val otherPersonName: String, val isSecondLayer: String, val hasUnreadStatusUpdate: String, val hasUnreadTodayCondition: String, val hasCloseTiesPendingRequest: String, val isSecondLayer2: Boolean, val hasUnreadStatusUpdate2: Boolean, val hasUnreadTodayCondition2: Boolean, val hasCloseTiesPendingRequest2: Boolean, val notificationPressedWithMessageIdentifier2: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_messageListFragment_to_messagingFragment2

        override fun getArguments(): Bundle
            {
                val result = Bundle()
                result.putString("truth_identifier", this.truthIdentifier)
                result.putString("scrollToMessageIdentifier", this.scrollToMessageIdentifier)
                // This string and the boolean at the end of the method sit under different keys,
                // so neither value overwrites the other.
                result.putString("notification_pressed_with_message_identifier", this.notificationPressedWithMessageIdentifier)
                result.putString("showSearchIconMessageIdentifier", this.showSearchIconMessageIdentifier)
                result.putString("account_identifier", this.accountIdentifier)
                result.putString("otherPersonName", this.otherPersonName)
                // No check ties the string flags to their boolean twins. For example,
                // isSecondLayer = "true" with isSecondLayer2 = false stores both values unchanged.
                result.putString("isSecondLayer", this.isSecondLayer)
                result.putString("hasUnreadStatusUpdate", this.hasUnreadStatusUpdate)
                result.putString("hasUnreadTodayCondition", this.hasUnreadTodayCondition)
                result.putString("hasCloseTiesPendingRequest", this.hasCloseTiesPendingRequest)
                result.putBoolean("isSecondLayer2", this.isSecondLayer2)
                result.putBoolean("hasUnreadStatusUpdate2", this.hasUnreadStatusUpdate2)
                result.putBoolean("hasUnreadTodayCondition2", this.hasUnreadTodayCondition2)
                result.putBoolean("hasCloseTiesPendingRequest2", this.hasCloseTiesPendingRequest2)
                result.putBoolean("notification_pressed_with_message_identifier2", this.notificationPressedWithMessageIdentifier2)
                return result
            }
    }

    companion object {
        /**
         * Arguments are passed to the data class in the same order as its constructor. Swapping
         * two neighbouring parameters of the same type would compile but put values under the
         * wrong keys.
         */
        fun actionMessageListFragmentToMessagingFragment(
                truthIdentifier: String?,
                scrollToMessageIdentifier: String?,
                showSearchIconMessageIdentifier: String?,
                accountIdentifier: String?,
                otherPersonName: String,
                isSecondLayer2: Boolean,
                hasUnreadStatusUpdate2: Boolean,
                hasUnreadTodayCondition2: Boolean,
                hasCloseTiesPendingRequest2: Boolean,
                notificationPressedWithMessageIdentifier2: Boolean
        ): NavDirections =
                ActionMessageListFragmentToMessagingFragment(truthIdentifier, scrollToMessageIdentifier, showSearchIconMessageIdentifier, accountIdentifier, otherPersonName, isSecondLayer2, hasUnreadStatusUpdate2, hasUnreadTodayCondition2, hasCloseTiesPendingRequest2, notificationPressedWithMessageIdentifier2)

        /**
         * ActionOnlyNavDirections carries only the action id and no values.
         */
        fun actionMessageListFragmentToExtrasFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_messageListFragment_to_extrasFragment)

        /**
         * All fifteen parameters are required and non-null; the ten strings come first, followed
         * by the five booleans.
         */
        fun actionMessageListFragmentToMessagingFragment2(
                truthIdentifier: String,
                scrollToMessageIdentifier: String,
                notificationPressedWithMessageIdentifier: String,
                showSearchIconMessageIdentifier: String,
                accountIdentifier: String,
                otherPersonName: String,
                isSecondLayer: String,
                hasUnreadStatusUpdate: String,
                hasUnreadTodayCondition: String,
                hasCloseTiesPendingRequest: String,
                isSecondLayer2: Boolean,
                hasUnreadStatusUpdate2: Boolean,
                hasUnreadTodayCondition2: Boolean,
                hasCloseTiesPendingRequest2: Boolean,
                notificationPressedWithMessageIdentifier2: Boolean
        ): NavDirections =
                ActionMessageListFragmentToMessagingFragment2(truthIdentifier, scrollToMessageIdentifier, notificationPressedWithMessageIdentifier, showSearchIconMessageIdentifier, accountIdentifier, otherPersonName, isSecondLayer, hasUnreadStatusUpdate, hasUnreadTodayCondition, hasCloseTiesPendingRequest, isSecondLayer2, hasUnreadStatusUpdate2, hasUnreadTodayCondition2, hasCloseTiesPendingRequest2, notificationPressedWithMessageIdentifier2)

        /**
         * Returns the same request that NavGraphDirections builds for this global action id.
         */
        fun actionGlobalMessageListFragment(): NavDirections =
                NavGraphDirections.actionGlobalMessageListFragment()
    }
}
