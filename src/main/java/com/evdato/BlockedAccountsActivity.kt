/*
 * Shows the signed-in user's blocked identifiers in a RecyclerView and lets them block or unblock
 * accounts. onCreate reads "blocked_identifiers" from the LoginSingleton user snapshot into
 * blockedUserListArray, whose setter reverses it, copies it into the adapter's backing list and
 * refreshes. Row taps branch on position: row 1 opens a picker of accounts from Truths and Truth
 * requests that are not yet blocked, and rows 2 and 3 ask LoginSingleton to prompt for a phone
 * number or an email. Edit mode is toggled by the button and ended by scrolling, tapping empty
 * space or tapping a row. The activity registers itself on LoginSingleton in onStart, clears that
 * in onDestroy and then runs activityFinishedCompletionHandler.
 */
package com.evdato

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FieldValue
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import java.lang.ref.WeakReference

class  BlockedAccountsActivity : AppCompatActivity() {
    /**
     * The setter stores the list reversed, so ["a","b","c"] becomes ["c","b","a"]. It also drops
     * the cached picker candidates, so the next row-1 tap rebuilds them against the new blocked
     * list.
     */
    var blockedUserListArray: List<String> = listOf()
        set(value) {
            field = value.reversed()
            allUsersFromTruthNotBlocked = null
            blockedUserListArrayInternal.clear()
            blockedUserListArrayInternal.addAll(field)
            reloadData()
        }

    var activityFinishedCompletionHandler: (() -> Unit)? = null

    /**
     * The adapter receives this same list instance in onCreate, so it must be changed in place
     * with clear/addAll. Reassigning it would leave the adapter showing the old list.
     */
    var blockedUserListArrayInternal: MutableList<String> = mutableListOf()

    /**
     * Lazily built cache of block candidates, each a map with "sender_name" and
     * "sender_identifier". A null value means it must be rebuilt before use.
     */
    var allUsersFromTruthNotBlocked: MutableList<Map<String, String>>? = null

    /**
     * Read by the scroll listener, the touch interceptor and the tap handler, and changed only
     * through updateEditingTableView.
     */
    var isEditingTableView = false

    lateinit var toolbar: Toolbar
    lateinit var editBtn: Button
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var viewAdapter: BlockedAccountsAdapter? = null
    lateinit var recyclerView: RecyclerView




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_accounts)
        toolbar = findViewById(R.id.nav_toolbar)
        this.title = ""

        setSupportActionBar(toolbar)
        // The close icon is tinted and used as the up indicator. The !! fails if the drawable
        // cannot be loaded.
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_close_24px)
        val wrappedUpArrow = DrawableCompat.wrap(upArrow!!)
        DrawableCompat.setTint(wrappedUpArrow, ContextCompat.getColor(this, R.color.tintColor))
        supportActionBar?.setHomeAsUpIndicator(wrappedUpArrow)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        editBtn = findViewById(R.id.editBtn)
        editBtn.text = "Edit"
        editBtn.setOnClickListener {
            updateEditingTableView(!isEditingTableView)
        }






        // Recycler view:
        val userDocSnapshot = LoginSingleton.getInstance(this).userDocSnapshot!!
        // This assignment runs the setter before viewAdapter exists, so reloadData's safe call
        // skips the refresh. The adapter created two lines below then reads the already-filled
        // internal list. A missing field makes the cast fail.
        blockedUserListArray = (userDocSnapshot.data!!["blocked_identifiers"] as List<String>).toMutableList()
        viewManager = LinearLayoutManager(this)
        // The adapter holds the activity only through a WeakReference, so it does not keep the
        // activity from being garbage collected.
        viewAdapter = BlockedAccountsAdapter(blockedUserListArrayInternal, WeakReference(this))
        recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Any scroll while editing leaves edit mode. Outside edit mode the empty else branch
            // does nothing.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = if (isEditingTableView) {
                updateEditingTableView(false)
            } else {

            }
        })
        onItemClick(recyclerView) { recyclerView, position, v ->
            if (LoginSingleton.getInstance(this).isAppPreviewing) {
                LoginSingleton.getInstance(this).showIsPreviewingMessage(this)
                return@onItemClick
            }

            if (isEditingTableView) {
                // While editing, taps on positions 0 to 4 end edit mode, and taps on higher
                // positions are ignored without leaving it.
                if (position > 4) {
                    return@onItemClick
                }
                updateEditingTableView(false)
            } else {

                // Position 1 opens the candidate picker, 2 prompts for a phone number, 3 prompts
                // for an email, and any other position does nothing.
                when (position) {
                    1 -> {
                        if (allUsersFromTruthNotBlocked == null) {
                            formulaAllUsersFromTruthNotBlocked()
                        }
                        var actionSheetArray = mutableListOf<String>()
                        for (i in 0 until allUsersFromTruthNotBlocked!!.size) {
                            if (allUsersFromTruthNotBlocked!![i]["sender_name"] == "") {
                                actionSheetArray.add("Block ${allUsersFromTruthNotBlocked!![i]["sender_identifier"]}")
                            } else {
                                actionSheetArray.add("Block ${allUsersFromTruthNotBlocked!![i]["sender_name"].toString()} (${allUsersFromTruthNotBlocked!![i]["sender_identifier"]})")
                            }
                        }
                        val builder = AlertDialog.Builder(this)

                        //this is your main message
                        val title = TextView(this)
                        title.setTextColor(Color.BLACK)
                        val s = SpannableString("Block Account\n\nAccounts that are in a Truth with you or requested Truth to you are listed below.")
                        s.setSpan(AbsoluteSizeSpan(17, true), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        s.setSpan(StyleSpan(Typeface.NORMAL), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // The range 0 to 13 is exactly the length of "Block Account", so these
                        // indices must change if the heading text changes.
                        s.setSpan(AbsoluteSizeSpan(17, true), 0, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        s.setSpan(StyleSpan(Typeface.BOLD), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) // Make it bold only for the heading

                        title.text = s
                        // Padding is given in dp and converted to pixels. At density 2.0, 24dp
                        // becomes 48px.
                        title.setPadding(
                            pxFromDp(this, 24.0f).toInt(),
                            pxFromDp(this, 18.0f).toInt(),
                            pxFromDp(this, 24.0f).toInt(),
                            pxFromDp(this, 6.0f).toInt()
                        )
                        title.isSingleLine = false
                        builder.setCustomTitle(title)

                        // The index which points into actionSheetArray, which was built in the
                        // same order as allUsersFromTruthNotBlocked. The two lists must stay
                        // aligned for the tapped label to map back to the right account.
                        builder.setItems(actionSheetArray.toTypedArray()) { _, which ->
                            areYouSureAlertControllerWithAccount(
                                allUsersFromTruthNotBlocked!![which]["sender_identifier"]!!,
                                allUsersFromTruthNotBlocked!![which]["sender_name"]!!
                            )
                        }
                        builder.setNegativeButton("Cancel") { _, _ -> }

                        val dialog = builder.create()
                        // The dialog can only be closed by choosing an account or pressing Cancel.
                        dialog?.setCancelable(false)
                        dialog?.setCanceledOnTouchOutside(false)
                        dialog?.show()
                        // AlertDialog.getButton returns the button only after show(), so this
                        // lookup must stay after the show call.
                        val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        btnNegative.setTextColor(
                            ContextCompat.getColor(
                                this.applicationContext,
                                R.color.tintColor
                            )
                        );

                    }
                    2 -> {
                        // The inputForBlocking flag is set on LoginSingleton before each prompt,
                        // for both the phone and the email paths.
                        LoginSingleton.getInstance(this).inputForBlocking = true
                        LoginSingleton.getInstance(this).getAPhoneNumberWithAlertTitle(
                            "Enter a phone number with its country code",
                            "For example, add 1 in front of the 10 digits number if it is from United States.",
                            "Block",
                            true,
                            false,
                            this,
                            BlockedAccountsPhoneNumberEnteredListener(this)
                        )
                    }
                    3 -> {
                        LoginSingleton.getInstance(this).inputForBlocking = true
                        LoginSingleton.getInstance(this).getAnEmailWithAlertTitle(
                            "Enter an Email Address to block",
                            "",
                            null,
                            this,
                            BlockedAccountsEmailEnteredListener(this)
                        )
                    }
                    else -> {
                    }
                }



            }
        }
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Boolean {
                // While editing, a finger lifted over empty space with no child under it ends edit
                // mode and consumes the event. Returning false otherwise leaves normal touch
                // handling untouched.
                if (isEditingTableView) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        val child = recyclerView.findChildViewUnder(event.x, event.y)
                        if (child == null) {
                            updateEditingTableView(false)
                            return true
                        }
                    }
                }
                return false
            }

            override fun onTouchEvent(recyclerView: RecyclerView, event: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This clears the reference that onStart set. onStop leaves it in place, so it stays set
        // until the activity is destroyed.
        LoginSingleton.getInstance(this).blockedAccountsActivity = null
        activityFinishedCompletionHandler?.invoke()
    }

    fun updateEditingTableView(editIt: Boolean) {
        // Passing the current state does nothing, which avoids a redundant refresh.
        if (editIt != isEditingTableView) {
            isEditingTableView = editIt
            editBtn.text = if (isEditingTableView) "Done" else "Edit"

            reloadData()
        }
    }

    /**
     * The empty override swallows the back button, so the activity is closed only through the
     * up/close icon in onSupportNavigateUp.
     */
    override fun onBackPressed() {

    }
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun reloadData() {
        viewAdapter?.notifyDataSetChanged()
    }


    override fun onStart() {
        super.onStart()
        LoginSingleton.getInstance(this).blockedAccountsActivity = this
    }

    override fun onStop() {
        super.onStop()
    }


    fun formulaAllUsersFromTruthNotBlocked() {
        // Keying by identifier collapses duplicates. Truth requests are read after truths, so a
        // request's sender_name overwrites the name taken from a truth for the same identifier.
        val allSenderAccountIdentifiers = mutableMapOf<String, String>() // key: sender_account_identifier, value: sender_name
        for (key in RealTimeDatabaseSingleton.getInstance(this).truthsDictionary.keys) {
            // Each truth entry contributes its "o_a_i" value as the identifier and its "noop"
            // value as the name. The casts fail if either field is missing or is not a String.
            val oAI = RealTimeDatabaseSingleton.getInstance(this).truthsDictionary[key]!!["o_a_i"] as String
            val noop = RealTimeDatabaseSingleton.getInstance(this).truthsDictionary[key]!!["noop"] as String
            allSenderAccountIdentifiers[oAI] = noop
        }

        val truthRequests: Map<String, Map<String, Any>> = LoginSingleton.getInstance(this).userDocSnapshot!!.data!!["truthRequests"] as Map<String, Map<String, Any>>
        for (i in truthRequests.keys) {
            val senderAI: String = truthRequests[i]!!["sender_account_identifier"] as String
            val senderName: String = truthRequests[i]!!["sender_name"] as String
            allSenderAccountIdentifiers[senderAI] = senderName
        }

        allUsersFromTruthNotBlocked = mutableListOf()
        // Identifiers already in the blocked list are excluded. For identifiers {A, B} with B
        // blocked, only A becomes a candidate.
        for (key in allSenderAccountIdentifiers.keys.filter { !blockedUserListArrayInternal.contains(it) }) {
            allUsersFromTruthNotBlocked!!.add(mapOf<String, String>("sender_name" to allSenderAccountIdentifiers[key]!!, "sender_identifier" to key.toString()))
        }

        // The list is sorted with BlockedAccountsSenderNameComparator only when it holds more than
        // one entry.
        if (allUsersFromTruthNotBlocked!!.size > 1) {
            allUsersFromTruthNotBlocked!!.sortWith(BlockedAccountsSenderNameComparator())
        }
    }

    fun areYouSureAlertControllerWithAccount(blockAccount: String, name: String?) {
        // Blocking is handed to LoginSingleton.blockAccount with a no-op completion. The name may
        // be null.
        LoginSingleton.getInstance(this).blockAccount(blockAccount, name, this, BlockedAccountsNoOpBlockCompletion)
    }
    fun unblockAccountIdentifier(unblockAccountIdentifier: String) {
        val userRef = LoginSingleton.getInstance(this).userRef!!
        // Firestore's arrayRemove deletes every occurrence of the identifier from the stored
        // array. The local list changes only when blockedUserListArray is reassigned, and edit
        // mode is then left.
        userRef.update(mapOf("blocked_identifiers" to FieldValue.arrayRemove(unblockAccountIdentifier)))
        updateEditingTableView(false)
    }
    /**
     * Builds the dialog on the passed activity rather than on this one. The negative button text
     * defaults to "OK" when none is given.
     */
    fun showErrorMessage(messageString: String, cancelBtnText: String?, activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Error")
        builder.setMessage(messageString)
        builder.setNegativeButton(cancelBtnText ?: "OK") { _, _ -> }

        val dialog = builder.create()
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.show()
        val btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        btnNegative.setTextColor(ContextCompat.getColor(activity, R.color.tintColor));
    }

    fun observeValueEventsForAllTruths() {
    }

    fun pxFromDp(context: Context, dp: Float): Float {
        // Converts dp to pixels by multiplying by the screen density. For example, 6dp at density
        // 3.0 gives 18px.
        return dp * context.resources.displayMetrics.density
    }


}
