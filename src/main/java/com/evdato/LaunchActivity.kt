package com.evdato

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController

import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton

/**
 * Process-wide routing state. It is read again in onDestroy, after this activity has already
 * finished.
 */
var message_identifier: String? = null
var truth_identifier: String? = null
var open_message_detail = false

class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A plain launch carries no notification: route to no stale conversation
        message_identifier = null
        truth_identifier = null
        open_message_detail = false

        // Routing happens only when both identifiers are present. If either is missing, all three
        // values keep the reset values above.
        if (intent != null && intent.extras != null) {
            if (intent.extras!!.getString("message_identifier") != null) {
                if (intent.extras!!.getString("truth_identifier") != null) {
                    message_identifier = intent.extras!!.getString("message_identifier")!!
                    truth_identifier = intent.extras!!.getString("truth_identifier")!!
                    // The flag arrives as a string extra, so only the exact text "true" enables
                    // the message detail.
                    open_message_detail = intent.extras!!.getString("omd")!! == "true"
                }
            }
        }

        // If the app is already running, this activity is not the task root. It finishes without
        // clearing the identifiers, so onDestroy routes the already open screens to the
        // conversation.
        if (!isTaskRoot) {
            finish()
            return
        }

        // On a cold start the identifiers are handed to LoginActivity and then cleared. That makes
        // the notificationPressed call in onDestroy a no-op on this path.
        val launchIntent = Intent(this, LoginActivity::class.java)
        launchIntent.putExtra("truth_identifier", truth_identifier)
        launchIntent.putExtra("message_identifier", message_identifier)
        launchIntent.putExtra("open_message_detail", open_message_detail)
        truth_identifier = null
        message_identifier = null
        startActivity(launchIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on both paths. It acts only when the identifiers were left set because this
        // activity was not the task root.
        notificationPressed()
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Go to the message
     */
    fun notificationPressed() {
        // A null or empty truth identifier means there is nothing to route.
        if (truth_identifier != null && truth_identifier!!.isNotEmpty()) {
            // Without a message list fragment there is no screen to navigate into, so the request
            // is dropped and the identifiers are cleared.
            if (LoginSingleton.getInstance(this).messageListFragment == null) {
                truth_identifier = null
                message_identifier = null
                return
            }
            if (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment != null) {
                if (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessagingFragment != null) {
                    if (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessagingFragment!!.truth_identifier == truth_identifier) {
                        // If we're already on the secondary messaging screen just open the message detail
                        if (open_message_detail) {
                            // Open the detail only if it is not already showing, so a second one
                            // is never stacked on top.
                            if (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessagingFragment!!.messagingDetailFragment == null) {
                                RealTimeDatabaseSingleton.getInstance(this).secondLayerMessagingFragment!!.infoBtnPressed()
                            }
                        } else {
                            popToSecondaryMessagingViewController(LaunchActivityPopToSecondaryMessagingCompletion)
                        }
                        return
                    }
                }

                // If we're on the secondary message list we can go to the message
                if (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.firstLayerTruthIdentifier == truth_identifier) {
                    // If the second layer containers truth == our first layer container truth then we want to reset the whole view controller so it can be setup with the proper recipients
                } else {
                    // Check if the truth is open in the second layer in any of its positions
                    var index = 0
                    // Linear scan of the second layer's truths. The first entry whose
                    // "truth_identifier" matches wins.
                    while (index < RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.truthsArray.size) {
                        if (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.truthsArray[index]["truth_identifier"] == truth_identifier) {
                            // Found the truth
                            popToSecondaryMessageListViewController { _ ->
                                // If we're on the second layer and a truth2 already then we did the firstLayerTruthIdentifier check and confirmed they're different
                                RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.goToTruth(truth_identifier!!, message_identifier)
                                if (open_message_detail) {
                                    // Set only when the notification asked for the detail screen.
                                    // It is set after goToTruth is called.
                                    LoginSingleton.getInstance(this).goToMessageDetailOnce = true
                                }
                            }
                            // The navigation finishes later, inside the completion. Returning here
                            // keeps the first-layer fallbacks from also running.
                            return
                        }
                        index += 1
                    }
                }
            }

            // If we're on the first layer messaging fragment we can go to the message
            if (RealTimeDatabaseSingleton.getInstance(this).messagingFragment != null) {
                // If we're on the first screen we could have been opened by a different user sending us a message
                if (RealTimeDatabaseSingleton.getInstance(this).messagingFragment!!.truth_identifier != truth_identifier) {
                    // Reset the second layer screens
                } else {
                    // We can remain on the screen but show the message detail
                    if (open_message_detail) {
                        if (RealTimeDatabaseSingleton.getInstance(this).messagingFragment!!.messagingDetailFragment == null) {
                            RealTimeDatabaseSingleton.getInstance(this).messagingFragment!!.infoBtnPressed()
                        }
                    } else {
                        popToFirstMessagingViewController(LaunchActivityPopToFirstMessagingCompletion)
                    }
                    return
                }
            }

            // If we're on the first screen (message list) then we can go to the message if it's open or not
            popToFirstMessageListViewController { _ ->
                RealTimeDatabaseSingleton.getInstance(this).messageListFragment!!.goToTruth(truth_identifier!!, message_identifier)
                // This fallback runs whenever no second-layer or first-layer messaging match
                // returned earlier.
                if (open_message_detail) {
                    LoginSingleton.getInstance(this).goToMessageDetailOnce = true
                }
            }

        }
    }

    /**
     * This method will pop back to the first messageListFragment
     * @param completion How to handle the completion
     */
    fun popToFirstMessageListViewController(completion: (Boolean) -> Unit) {
        // Each call finishes only the topmost tracked activity and re-enters from its finished
        // handler. Layers are closed in this order: second-layer MainActivity, blocked accounts,
        // close ties, truth. The recursion stops only when every checked reference is null.
        if (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment != null) {
            (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.activity as MainActivity).setActivityFinishedCompletionHandler {
                // The handler is registered before finish() is called, so it is already in place
                // when the activity reports that it has finished.
                popToFirstMessageListViewController(completion)
            }
            (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.activity as MainActivity).finish()
            return
        } else {
            if (LoginSingleton.getInstance(this).blockedAccountsActivity != null) {
                LoginSingleton.getInstance(this).blockedAccountsActivity!!.activityFinishedCompletionHandler = {
                    popToFirstMessageListViewController(completion)
                }
                LoginSingleton.getInstance(this).blockedAccountsActivity!!.finish()
                return
            } else {
                if (RealTimeDatabaseSingleton.getInstance(this).closeTiesActivity != null) {
                    RealTimeDatabaseSingleton.getInstance(this).closeTiesActivity!!.activityFinishedCompletionHandler = {
                        popToFirstMessageListViewController(completion)
                    }
                    RealTimeDatabaseSingleton.getInstance(this).closeTiesActivity!!.finish()
                    return
                } else {
                    if (LoginSingleton.getInstance(this).truthActivity != null) {
                        // Pending truth edits are saved before the activity is finished.
                        LoginSingleton.getInstance(this).truthActivity!!.saveDataIfNeeded()
                        LoginSingleton.getInstance(this).truthActivity!!.setActivityFinishedCompletionHandler {
                            popToFirstMessageListViewController(completion)
                        }
                        LoginSingleton.getInstance(this).truthActivity!!.finish()
                        return
                    } else {
                        // When no activity is left above it, the first MainActivity's own
                        // navigation stack is checked.
                        if ((RealTimeDatabaseSingleton.getInstance(this).messageListFragment!!.activity as MainActivity).currentVisibleFragment() == RealTimeDatabaseSingleton.getInstance(this).messageListFragment) {
                            // Already at the message list screen
                            completion(true)
                            return
                        } else {
                            // With inclusive set to false, everything above messageListFragment is
                            // popped and the fragment itself is kept. The completion runs straight
                            // after popBackStack is called.
                            RealTimeDatabaseSingleton.getInstance(this).messageListFragment!!.findNavController().popBackStack(R.id.messageListFragment, false)
                            completion(true)
                            return
                        }

                    }
                }
            }
        }
    }

    /**
     * This method will pop back to the first messagingFragment
     * @param completion How to handle the completion
     */
    fun popToFirstMessagingViewController(completion: (Boolean) -> Unit) {
        // Unlike the message list variant, only the second-layer MainActivity and the truth
        // activity are unwound here before the navigation pop.
        if (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment != null) {
            (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.activity as MainActivity).setActivityFinishedCompletionHandler {
                popToFirstMessagingViewController(completion)
            }
            (RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.activity as MainActivity).finish()
            return
        } else {
            if (LoginSingleton.getInstance(this).truthActivity != null) {
                LoginSingleton.getInstance(this).truthActivity!!.saveDataIfNeeded()
                LoginSingleton.getInstance(this).truthActivity!!.setActivityFinishedCompletionHandler {
                    popToFirstMessagingViewController(completion)
                }
                LoginSingleton.getInstance(this).truthActivity!!.finish()
                return
            } else {
                if ((RealTimeDatabaseSingleton.getInstance(this).messageListFragment!!.activity as MainActivity).currentVisibleFragment() == RealTimeDatabaseSingleton.getInstance(this).messagingFragment) {
                    // Already at the messaging screen
                    completion(true)
                    return
                } else {
                    // Pops everything above messagingFragment and keeps messagingFragment itself.
                    RealTimeDatabaseSingleton.getInstance(this).messageListFragment!!.findNavController().popBackStack(R.id.messagingFragment, false)
                    completion(true)
                    return
                }

            }
        }
    }

    /**
     * This method will pop back to the secondLayerMessageListFragment
     * @param completion How to handle the completion
     */
    fun popToSecondaryMessageListViewController(completion: (Boolean) -> Unit) {
        // Precondition: secondLayerMessageListFragment must be non-null. Callers reach this only
        // after checking that.
        if ((RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.activity as MainActivity).currentVisibleFragment() == RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment) {
            // At the secondMessageList screen but no back stack
            completion(true)
            return
        } else {
            if (LoginSingleton.getInstance(this).truthActivity != null) {
                LoginSingleton.getInstance(this).truthActivity!!.saveDataIfNeeded()
                LoginSingleton.getInstance(this).truthActivity!!.setActivityFinishedCompletionHandler {
                    popToSecondaryMessageListViewController(completion)
                }
                LoginSingleton.getInstance(this).truthActivity!!.finish()
                return
            } else {
                // Uses the second-layer fragment's own NavController, so only the second
                // MainActivity's stack is popped.
                RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.findNavController().popBackStack(R.id.messageListFragment, false)
                completion(true)
                return
            }

        }
    }

    /**
     * This method will pop back to the secondLayerMessagingFragment
     * @param completion How to handle the completion
     */
    fun popToSecondaryMessagingViewController(completion: (Boolean) -> Unit) {
        // Precondition: secondLayerMessageListFragment must be non-null. Its activity's visible
        // fragment is compared with secondLayerMessagingFragment.
        if ((RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.activity as MainActivity).currentVisibleFragment() == RealTimeDatabaseSingleton.getInstance(this).secondLayerMessagingFragment) {
            // At the secondLayerMessagingFragment screen but no back stack
            completion(true)
            return
        } else {
            if (LoginSingleton.getInstance(this).truthActivity != null) {
                LoginSingleton.getInstance(this).truthActivity!!.saveDataIfNeeded()
                LoginSingleton.getInstance(this).truthActivity!!.setActivityFinishedCompletionHandler {
                    popToSecondaryMessagingViewController(completion)
                }
                LoginSingleton.getInstance(this).truthActivity!!.finish()
                return
            } else {

                // Pops the second-layer stack back to messagingFragment and keeps that
                // destination.
                RealTimeDatabaseSingleton.getInstance(this).secondLayerMessageListFragment!!.findNavController().popBackStack(R.id.messagingFragment, false)
                completion(true)
                return
            }

        }
    }

}
