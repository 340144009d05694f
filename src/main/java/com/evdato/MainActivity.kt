/*
 * Hosts the navigation graph and its toolbar, and copies the launching intent's extras into public
 * fields that fragments read back from the activity. On every destination change the title takes
 * the destination's label, and the back icon and the x, extras, new and edit buttons are shown or
 * hidden to suit that destination and layer. The new button offers three ways to start a
 * conversation, and each is handed to the visible MessageListFragment. A completion handler can be
 * set so that it runs when the activity is destroyed.
 */
package com.evdato

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.evdato.singletons.LoginSingleton

class MainActivity : AppCompatActivity() {

    lateinit var titleView: TextView
    lateinit var xBtn: AppCompatImageButton
    lateinit var extrasBtn: AppCompatImageButton
    lateinit var newBtn: AppCompatImageButton
    lateinit var editBtn: Button
    var truthRequestUnreadDot: View? = null
    private lateinit var navToolbar: Toolbar
    private lateinit var navController: NavController

    /**
     * True when the activity was launched as a second layer; the message list then shows the x
     * button instead of extras and new.
     */
    var isSecondLayer = false
    var noop: String? = null
    var other_account_identifier: String? = null
    var firstLayerTruthIdentifier: String? = null
    var isReceiverAlsoOneOfYourAccounts = false
    var selected_truth_identifier_to_segue: String? = null
    var selected_message_identifier_to_segue: String? = null

    // Message detail pager position -> stack type -> the messaging fragment that tracks what is pushed on top of it
    var messagingStackPositionsToTypesToTopFragmentAndDetail: MutableList<MutableMap<String, MessagingFragment>>? = null
    var messageDetailPagerPosition = 0

    /**
     * Run from onDestroy, after super.onDestroy.
     */
    private var activityFinishedCompletionHandler: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each extra falls back to false or null when the intent does not carry it.
        isSecondLayer = intent.getBooleanExtra("isSecondLayer", false)
        noop = intent.getStringExtra("noop")
        other_account_identifier = intent.getStringExtra("other_account_identifier")
        firstLayerTruthIdentifier = intent.getStringExtra("firstLayerTruthIdentifier")
        isReceiverAlsoOneOfYourAccounts = intent.getBooleanExtra("isReceiverAlsoOneOfYourAccounts", false)
        selected_truth_identifier_to_segue = intent.getStringExtra("selected_truth_identifier_to_segue")
        selected_message_identifier_to_segue = intent.getStringExtra("selected_message_identifier_to_segue")

        setContentView(R.layout.activity_main)
        navToolbar = findViewById(R.id.nav_toolbar)
        titleView = findViewById(R.id.nav_title)
        xBtn = findViewById(R.id.xBtn)
        extrasBtn = findViewById(R.id.extrasBtn)
        newBtn = findViewById(R.id.newBtn)
        editBtn = findViewById(R.id.editBtn)
        truthRequestUnreadDot = findViewById(R.id.truthRequestUnreadDot)

        // The cast throws when nav_host_fragment is not a NavHostFragment.
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        navToolbar.setNavigationOnClickListener { onSupportNavigateUp() }
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val isMessageList = destination.id == R.id.messageListFragment
            // A destination without a label keeps the previous title.
            destination.label?.let { titleView.text = it }
            // No back arrow on the message list; every other destination shows the AppCompat back
            // arrow.
            navToolbar.navigationIcon = if (isMessageList) null else ContextCompat.getDrawable(this, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            // Example: on the message list in a second layer only x shows; in the first layer,
            // extras and new show instead.
            xBtn.isVisible = isMessageList && isSecondLayer
            extrasBtn.isVisible = isMessageList && !isSecondLayer
            newBtn.isVisible = isMessageList && !isSecondLayer
            editBtn.isVisible = destination.id == R.id.extrasFragment
        }
        newBtn.setOnClickListener { newBtnPressed() }
    }

    override fun onSupportNavigateUp(): Boolean {
        // MainActivityNavigateUpFallback runs only when navigateUp returns false, and its result
        // then becomes the answer.
        return navController.navigateUp() || MainActivityNavigateUpFallback()
    }

    fun currentVisibleFragment(): Fragment? {
        // The NavHostFragment's child manager holds the current destination as its primary
        // navigation fragment; the result is null when the host is missing.
        return supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment
    }

    fun setActivityFinishedCompletionHandler(completionHandler: () -> Unit) {
        activityFinishedCompletionHandler = completionHandler
    }

    fun segueToMessaging(truth_identifier: String, selected_message_identifier: String?, input_account_identifiers: String, isSegueBackwards: Boolean,
                         noop: String, o_a_i: String, isSegueBackwardsOverride: Boolean, selected_searched_message_identifier: String? = null) {
        // Does nothing unless the message list is visible and its truthsArray has an entry with
        // this truth_identifier.
        val messageListFragment = currentVisibleFragment() as? MessageListFragment ?: return
        // The found entry is passed along. The last boolean is true only when the override is set
        // and isSegueBackwards is false: override true with backwards false gives true, and every
        // other pair gives false.
        val truth = messageListFragment.truthsArray.firstOrNull { it["truth_identifier"] == truth_identifier } ?: return
        // Without the override the segue goes backwards (without animation) whenever a message is selected
        messageListFragment.segueToMessaging(truth_identifier, selected_message_identifier, selected_searched_message_identifier, input_account_identifiers, noop, o_a_i,
            isSegueBackwardsOverride && !isSegueBackwards, truth)
    }

    // The new button: send or request a Truth, or start a plain chat with a phone number or an email address
    private fun newBtnPressed() {
        // The sheet is offered only while the message list is the visible fragment.
        val messageListFragment = currentVisibleFragment() as? MessageListFragment ?: return
        val modalBottomSheet = ModalBottomSheet3Options()
        modalBottomSheet.firstOptionTitle = "Send or Request Truth"
        modalBottomSheet.secondOptionTitle = "Plain Chat with a Phone Number"
        modalBottomSheet.thirdOptionTitle = "Plain Chat with an Email Address"
        modalBottomSheet.bottomSheetOnClickListener = object : ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
            override fun firstBtnPressed() {
                // Every option dismisses the sheet before it acts.
                modalBottomSheet.dismiss()
                messageListFragment.newBtnPressed()
            }

            override fun secondBtnPressed() {
                modalBottomSheet.dismiss()
                // The callback's success flag gates the chat. A phone number goes in with a null
                // email, and the email option below passes a null phone number to the same method.
                LoginSingleton.getInstance(this@MainActivity).getAPhoneNumberWithAlertTitle(
                    "Enter the phone number to start a plain chat.", null, "Start", false, false, this@MainActivity
                ) { success, phoneNumber ->
                    if (success) messageListFragment.startNewPlainChatWithPhoneNumber(phoneNumber, null)
                }
            }

            override fun thirdBtnPressed() {
                modalBottomSheet.dismiss()
                LoginSingleton.getInstance(this@MainActivity).getAnEmailWithAlertTitle(
                    "Enter the Email Address to start a plain chat.",
                    "Please double check the Email so that the chat would not go to a wrong recipient!", "Start", this@MainActivity
                ) { success, emailAddress ->
                    if (success) messageListFragment.startNewPlainChatWithPhoneNumber(null, emailAddress)
                }
            }

            override fun cancelBtnPressed() {
                modalBottomSheet.dismiss()
            }
        }
        modalBottomSheet.show(supportFragmentManager, ModalBottomSheet3Options.TAG)
    }

    override fun onDestroy() {
        super.onDestroy()
        activityFinishedCompletionHandler?.invoke()
    }
}
