package com.evdato

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.LoginSingleton
import java.lang.ref.WeakReference

/**
 * Lists every account from the user document held by LoginSingleton, one row each, with switches
 * for truth send and truth request notifications.
 */
class UnsubscribeSettingsFragment : Fragment() {
    private lateinit var viewAdapter: UnsubscribeAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var recyclerView: RecyclerView? = null

    // one map per account, holding its settings plus its identifier without dot
    var accountsArray = mutableListOf<MutableMap<String, Any>>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_unsubscribe_settings, container, false)

        // renames the titleView
        (activity as MainActivity).titleView.text = "Unsubscribe Settings"

        viewManager = LinearLayoutManager((activity as MainActivity))

        // The fragment outlives its view, so without clearing, a recreated view would add every
        // account a second time.
        accountsArray.clear()

        // Requires the user document to be loaded and to hold an "accounts" map; otherwise the !!
        // or the cast throws and the screen crashes.
        val userDocSnapshot = LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!

        // Gets the value of key "accounts"
        // each account's map is copied into a MutableMap so its identifier can be added to it
        val mapOfAccounts = userDocSnapshot.data!!["accounts"] as Map<String, Map<String, Any>>
        for ((account_identifierWithoutDot, _) in mapOfAccounts) {
            val passableMap = mapOfAccounts[account_identifierWithoutDot]!!.toMutableMap()
            passableMap["account_identifierWithoutDot"] = account_identifierWithoutDot
            accountsArray.add(passableMap)
        }

        // The adapter gets weak references, so rows it keeps do not hold the activity or this
        // fragment alive.
        viewAdapter = UnsubscribeAdapter(accountsArray, WeakReference(activity as Activity), WeakReference(this))

        val recyclerView = view.findViewById<RecyclerView>(R.id.my_recycler_view)!!.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }
        this.recyclerView = recyclerView
        // Rebuilds the list once more from the same snapshot now that the adapter is attached.
        this.reloadEverything()

        return view
    }

    override fun onStart() {
        super.onStart()
        // The reference on LoginSingleton is set only between onStart and onStop, so anything
        // reading it gets null while this fragment is stopped.
        LoginSingleton.getInstance(activity as Activity).unsubscribeSettingsFragment = this
    }

    override fun onStop() {
        super.onStop()
        LoginSingleton.getInstance(activity as Activity).unsubscribeSettingsFragment = null
    }


    /**
     * Needs onCreateView to have run first, because viewAdapter is lateinit and reading it earlier
     * throws. Call it on the main thread, since it notifies the RecyclerView adapter.
     */
    fun reloadEverything(){
        // rebuilds the accounts array from the current userDocSnapshot
        accountsArray.clear()
        val userDocSnapshot = LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!
        val mapOfAccounts = userDocSnapshot.data!!["accounts"] as Map<String, Map<String, Any>>
        for ((account_identifierWithoutDot, _) in mapOfAccounts) {
            // each account's map is copied into a MutableMap so its identifier can be added to it
            val passableMap = mapOfAccounts[account_identifierWithoutDot]!!.toMutableMap()
            passableMap["account_identifierWithoutDot"] = account_identifierWithoutDot
            accountsArray.add(passableMap)
        }
        viewAdapter.notifyDataSetChanged()
    }

    /**
     * onOff true means notifications are being turned on, so the stored unsubscribe flag is its
     * inverse: onOff true writes false. completionHandler gets true only after a successful write,
     * and false for no connection, Cancel or a failed write. The identifier must have no dots,
     * because dots in the update key separate nested fields.
     */
    fun swtichValueChangedNotificationTurnedOnOff(onOff: Boolean, account_identifierWithoutDot: String, isTruthRequests: Boolean, method: String, what: String, account_identifier: String, completionHandler: (Boolean) -> Unit){
        if (!InternetStatus.isConnected(activity as Activity)) {
            val builder = AlertDialog.Builder(activity as Activity)
            builder.setTitle("Error")
            builder.setMessage("No internet connection.")

            // Set the OK button that just dismisses the dialog.
            builder.setNegativeButton("OK") { _, _ ->
                // OK dialog
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            // Get the negative button after the dialog has been shown to change its color.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(activity as Activity, R.color.tintColor)
            )
            // Reports failure without writing anything, so the caller can put the switch back.
            completionHandler(false)
            return
        }

        // Turning on writes at once; only turning off asks for confirmation first.
        if(onOff){
            //means the user is turning the account back on
            if(!isTruthRequests){
                //it's truth sent
                LoginSingleton.getInstance(activity as Activity).userRef!!.update(mapOf("accounts.${account_identifierWithoutDot}.unsubscribe_settings.unsubscribe_truth_sends" to !onOff)).addOnCompleteListener { completionHandler(it.isSuccessful) }
            }else{
                //it's truth requests
                LoginSingleton.getInstance(activity as Activity).userRef!!.update(mapOf("accounts.${account_identifierWithoutDot}.unsubscribe_settings.unsubscribe_truth_requests" to !onOff)).addOnCompleteListener { completionHandler(it.isSuccessful) }
            }
        }else{
            //means the user is turning the account off
            val hostActivity = activity as Activity
            // Captured here so the button handler does not read activity, which is null once the
            // fragment is detached.
            val builder = AlertDialog.Builder(hostActivity)

            // Create and style the custom view for the title.
            val titleView = TextView(hostActivity).apply {
                setTextColor(Color.BLACK)
            }
            // Define the text for different parts
            val part1 = "When receiving $what to $account_identifier, you will not get any $method"
            val part2 = "This does not affect getting notifications from the app, but anytime when app is not installed or does not have notifications permission, you could miss the connections."

            // Create a SpannableString from the combined text
            val spannable = SpannableString("$part1\n \n$part2")

            // Whole text: regular text style
            spannable.setSpan(
                AbsoluteSizeSpan(16, true),
                0,
                spannable.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.NORMAL),
                0,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Smaller size for the blank line between the parts
            spannable.setSpan(
                AbsoluteSizeSpan(9, true),
                part1.length,
                part1.length + 3,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            // Styling for Part 1 (font size 18 and medium typeface)
            spannable.setSpan(
                AbsoluteSizeSpan(18, true),
                0,
                part1.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            // The separator "\n \n" is three characters, so the 9sp span from part1.length to
            // part1.length + 3 ends where part2 begins; with a 60-character part1 it covers 60 to
            // 63.
            spannable.setSpan(
                TypefaceSpan("sans-serif-medium"),
                0,
                part1.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Set the styled title on the title view
            titleView.text = spannable

            // Set the padding
            titleView.setPadding(
                pxFromDp(hostActivity, 24f).toInt(),
                pxFromDp(hostActivity, 18.5f).toInt(),
                pxFromDp(hostActivity, 24f).toInt(),
                pxFromDp(hostActivity, 6f).toInt()
            )

            // Allow the title to wrap to a new line if needed
            titleView.isSingleLine = false

            // Set the custom title view for the dialog builder
            builder.setCustomTitle(titleView)


            // Set the negative button for cancel.
            builder.setNegativeButton("Cancel") { _, _ ->
                // Handle cancel stuff in here
                completionHandler(false)
            }

            // Set the positive button that turns the notifications off.
            builder.setPositiveButton("Turn OFF") { _, _ ->
                if(!isTruthRequests){
                    //it's truth sent
                    LoginSingleton.getInstance(hostActivity).userRef!!.update(mapOf("accounts."+account_identifierWithoutDot+".unsubscribe_settings.unsubscribe_truth_sends" to !onOff)).addOnCompleteListener { completionHandler(it.isSuccessful) }
                }else{
                    //it's truth requests
                    LoginSingleton.getInstance(hostActivity).userRef!!.update(mapOf("accounts."+account_identifierWithoutDot+".unsubscribe_settings.unsubscribe_truth_requests" to !onOff)).addOnCompleteListener { completionHandler(it.isSuccessful) }
                }
            }
            val dialog = builder.create()
            // Neither back nor an outside tap can dismiss it, so the dialog closes only through a
            // button and completionHandler is called exactly once.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            // Get the negative button after the dialog has been shown to change its color.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(activity as Activity, R.color.tintColor)
            )
        }

    }

    /**
     * Scales by screen density: at 2.0, 18.5dp gives 37px. Callers use toInt(), which drops the
     * fraction, so 18.5dp at 1.5 gives 27px, not 27.75.
     */
    fun pxFromDp(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }
}
