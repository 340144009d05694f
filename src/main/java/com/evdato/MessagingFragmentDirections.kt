/*
 * Builds the navigation directions that leave the messaging screen. The detail-screen action holds
 * 25 values and writes them into a Bundle under fixed string keys when navigation asks for its
 * arguments. The message-list action carries only an action id. The global message-list action is
 * delegated to NavGraphDirections. Callers get each action as a plain NavDirections from the
 * companion functions.
 */
package com.evdato

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The private constructor stops anyone creating an instance, so the companion functions are the
 * only entry points.
 */
class MessagingFragmentDirections private constructor() {
  /**
   * As a data class, equality covers every field, but the two Array fields compare by reference,
   * so two instances with equal URL contents but different arrays are not equal.
   */
  private data class ActionMessagingFragmentToMessagingDetailFragment(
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
  ) : NavDirections {
    /**
     * Each call builds a new Bundle from the stored fields. The destination must read them back
     * with exactly these key strings. Some keys are snake_case and others camelCase, so renaming a
     * key on only one side silently loses that value.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      // The key here is "truth_identifier", not the property name, and the same holds for the
      // other snake_case keys below.
      result.putString("truth_identifier", this.truthIdentifier)
      result.putString("other_account_identifier", this.otherAccountIdentifier)
      result.putString("account_identifier", this.accountIdentifier)
      result.putBoolean("currentUserIsTruthCreator", this.currentUserIsTruthCreator)
      result.putLong("truthCreatedTime", this.truthCreatedTime)
      result.putString("noop", this.noop)
      result.putLong("truthRating", this.truthRating)
      result.putString("truthJustifications", this.truthJustifications)
      result.putStringArray("file_urls", this.fileUrls)
      result.putBoolean("isSecondLayerMessageDetail", this.isSecondLayerMessageDetail)
      result.putString("truth_texts", this.truthTexts)
      result.putBoolean("isPlatonic", this.isPlatonic)
      result.putBoolean("isPlainChat", this.isPlainChat)
      result.putBoolean("isReceiverAlsoOneOfYourAccounts", this.isReceiverAlsoOneOfYourAccounts)
      result.putStringArray("status_urls", this.statusUrls)
      result.putString("status_texts", this.statusTexts)
      result.putBoolean("hasUnreadStatusUpdate", this.hasUnreadStatusUpdate)
      result.putLong("todaysCondition", this.todaysCondition)
      result.putLong("expirationTimeStamp", this.expirationTimeStamp)
      result.putBoolean("hasUnreadTodaysCondition", this.hasUnreadTodaysCondition)
      result.putBoolean("areCloseTies", this.areCloseTies)
      result.putBoolean("selfSending", this.selfSending)
      result.putBoolean("currentUserRequestedToBecomeCloseTies",
          this.currentUserRequestedToBecomeCloseTies)
      result.putBoolean("theOtherUserRequestedToBecomeCloseTies",
          this.theOtherUserRequestedToBecomeCloseTies)
      // This is the only nullable argument; putString accepts null, so the key is still present
      // and reads back as null.
      result.putString("todaysConditionSentDate", this.todaysConditionSentDate)
      return result
    }

    /**
     * The NavController resolves this id against the navigation graph to find the destination.
     */
    override fun getActionId(): Int = R.id.action_messagingFragment_to_messagingDetailFragment
  }

  companion object {
    /**
     * All 25 parameters are positional and passed in the same order to the constructor. Several
     * Boolean and Long parameters sit next to each other, so swapping two of them at a call site
     * still compiles but sends wrong values.
     */
    fun actionMessagingFragmentToMessagingDetailFragment(
      truthIdentifier: String,
      otherAccountIdentifier: String,
      accountIdentifier: String,
      currentUserIsTruthCreator: Boolean,
      truthCreatedTime: Long,
      noop: String,
      truthRating: Long,
      truthJustifications: String,
      fileUrls: Array<String>,
      isSecondLayerMessageDetail: Boolean,
      truthTexts: String,
      isPlatonic: Boolean,
      isPlainChat: Boolean,
      isReceiverAlsoOneOfYourAccounts: Boolean,
      statusUrls: Array<String>,
      statusTexts: String,
      hasUnreadStatusUpdate: Boolean,
      todaysCondition: Long,
      expirationTimeStamp: Long,
      hasUnreadTodaysCondition: Boolean,
      areCloseTies: Boolean,
      selfSending: Boolean,
      currentUserRequestedToBecomeCloseTies: Boolean,
      theOtherUserRequestedToBecomeCloseTies: Boolean,
      todaysConditionSentDate: String?
    ): NavDirections =
        ActionMessagingFragmentToMessagingDetailFragment(truthIdentifier, otherAccountIdentifier,
        accountIdentifier, currentUserIsTruthCreator, truthCreatedTime, noop, truthRating,
        truthJustifications, fileUrls, isSecondLayerMessageDetail, truthTexts, isPlatonic,
        isPlainChat, isReceiverAlsoOneOfYourAccounts, statusUrls, statusTexts,
        hasUnreadStatusUpdate, todaysCondition, expirationTimeStamp, hasUnreadTodaysCondition,
        areCloseTies, selfSending, currentUserRequestedToBecomeCloseTies,
        theOtherUserRequestedToBecomeCloseTies, todaysConditionSentDate)

    /**
     * This action takes no arguments, so ActionOnlyNavDirections only wraps the action id.
     */
    fun actionMessagingFragmentToMessageListFragment2(): NavDirections =
        ActionOnlyNavDirections(R.id.action_messagingFragment_to_messageListFragment2)

    /**
     * The action id and any arguments for this call are defined in NavGraphDirections, not in this
     * class.
     */
    fun actionGlobalMessageListFragment(): NavDirections =
        NavGraphDirections.actionGlobalMessageListFragment()
  }
}
