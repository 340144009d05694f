/*
 * Runs a settings-style screen: a RecyclerView fed by ExtrasAdapter shows fixed rows plus one row
 * per linked account, using data from the user document that LoginSingleton holds. onCreateView
 * copies the document's accounts, favorite account and status fields into properties whose setters
 * refresh the list, and a tap handler turns each row position into an action: a dialog, another
 * activity, a navigation step or sign-out. The toolbar edit button either opens a three-option
 * bottom sheet or ends edit mode, and isEditingTableView is shared by that button, the row taps
 * and the account-removal dialog. The fragment registers itself as LoginSingleton.extrasFragment
 * in onCreateView and onResume, and clears that reference in onDestroy. Destructive account
 * actions go through a confirm dialog or a typed-phrase dialog before LoginSingleton or a callable
 * cloud function is called.
 */
package com.evdato

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.functions.FirebaseFunctionsException
import com.evdato.chatkit.ScrollBarLinearLayoutManager
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * The view is inflated once and kept in rootView, so the adapter, edit mode and the onStart flag
 * last as long as this fragment instance, even when its view is requested again.
 */
class ExtrasFragment : Fragment() {

    /**
     * Assigned in onCreateView; as a lateinit it throws if read before then.
     */
    lateinit var recyclerView: RecyclerView
    /**
     * Nullable so that reloadData and the setters do nothing before onCreateView builds the
     * adapter and after sign-out clears it.
     */
    private var viewAdapter: ExtrasAdapter? = null
    private lateinit var viewManager: RecyclerView.LayoutManager

    var accounts: List<String> = listOf()
        set(value) {
            field = value
            // The new value is copied into accountsInternal, the same list instance the adapter
            // was built with, so the adapter sees the new content without being given a new list.
            accountsInternal.clear()
            accountsInternal.addAll(value)
            if (viewAdapter != null) {
                // Row heights depend on how many account rows exist, so they are recalculated
                // before the redraw.
                viewAdapter!!.calculateHeightAtEveryPositionOnce()
            }
            reloadData()
        }
    /**
     * Changed in place and never reassigned, because the adapter and the tap handler both read
     * this one instance.
     */
    var accountsInternal: MutableList<String> = mutableListOf()

    var favoriteAccount: String = ""
        set(value) {
            // Every assignment redraws, even when the value has not changed.
            field = value
            reloadData()
        }

    var status_texts: String = ""
        set(value) {
            // Redraws only when the text actually changes.
            if (field != value) {
                field = value
                reloadData()
            }
        }

    var status_urls: List<String> = mutableListOf()
        set(value) {
            if (field == null) {
                field = value
                reloadData()
                return
            }
            // With equal sizes the lists are compared element by element, and the first mismatch
            // replaces and redraws; for example ["a","b"] to ["a","c"] reloads at i = 1. A size
            // change always replaces and redraws.
            if (field.count() == value.count()) {
                for (i in field.indices) {
                    if (field[i] != value[i]) {
                        field = value
                        reloadData()
                        return
                    }
                }
            } else {
                field = value
                reloadData()
            }

        }

    /**
     * Set just before leaving for a detail screen and reset to false in onResume.
     */
    var seguingIntoDetail = false

    /**
     * Makes the toolbar title and edit-button setup in onStart run only once per fragment
     * instance.
     */
    var onStartCalledOnce = false

    /**
     * Reset to -1.0 when the condition day has no record; updateTodaysConditionIfNeeded rounds it
     * to two decimals before comparing.
     */
    var todaysCondition: Double = -1.0
    var todaysConditionText: String = ""
    /**
     * Written on every updateTodaysConditionIfNeeded call; as a lateinit it throws if read before
     * onResume first runs that method.
     */
    lateinit var todayConditionDateString: String

    var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Stays true after the first onCreateView, so later calls reuse rootView.
     */
    var isFragmentInitialized = false
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // On later calls the cached view is returned instead of a new inflation; endViewTransition
        // on its old parent ends any pending removal transition, so the same view can be attached
        // to the new container.
        if (isFragmentInitialized && rootView != null) {
            (activity as MainActivity).titleView.text = "More"
            if ((rootView!!).parent != null) {
                ((rootView!!).parent as ViewGroup).endViewTransition(rootView)
            }
            return rootView
        }

        isFragmentInitialized = true


        rootView = inflater.inflate(R.layout.fragment_extras, container, false)
        // Requires LoginSingleton's userDocSnapshot and its data to be loaded, since the !! and
        // the casts fail otherwise. The adapter does not exist yet, so these setters only fill the
        // fields and accountsInternal.
        accounts = LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!.get("account_identifiers") as List<String>
        favoriteAccount = LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!.get("favorite_account_identifier") as String
        // A missing status_texts field becomes an empty string, and a missing status_urls field
        // becomes an empty list.
        status_texts = if (LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!["status_texts"] != null) LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!["status_texts"] as String else ""
        status_urls = if (LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!["status_urls"] != null) LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!["status_urls"] as MutableList<String> else mutableListOf()


        // Display dimensions in pixels
        val displayMetrics = DisplayMetrics()
        (activity as AppCompatActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Use an adapter to supply content to RecyclerView.
        viewAdapter = ExtrasAdapter(
                accountsInternal,
                arrayListOf(),
                arrayListOf(),
                (activity as AppCompatActivity).resources.displayMetrics.density,
                displayMetrics.widthPixels,
                WeakReference(activity as Activity),
                WeakReference(this)
                )

        // Use a linear layout manager.
        viewManager = ScrollBarLinearLayoutManager((activity as MainActivity), viewAdapter!!.cellHeightsAtPosition, viewAdapter!!.culmulativeCellHeightsAtPosition)

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it need not re-measure itself on each notifyDataSetChanged.
        recyclerView = rootView!!.findViewById<RecyclerView>(R.id.my_recycler_view)!!.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // Assigned again now that the adapter exists, so the accounts setter triggers
        // calculateHeightAtEveryPositionOnce and a redraw.
        favoriteAccount = LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!.get("favorite_account_identifier") as String
        accounts = LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!.get("account_identifiers") as List<String>
        // Lets the singleton reach this fragment; onDestroy sets the reference back to null.
        LoginSingleton.getInstance(activity as Activity).extrasFragment = this

        // Maps a tapped position to an action. Position 0 and position 2 do nothing, and position
        // 1 opens CloseTiesActivity; every other position is handled by the edit-mode and
        // normal-mode branches below.
        recyclerView.onItemClick { recyclerView, position, v ->

            if (position == 0) {
                return@onItemClick
            }
            if (position == 1) {
                val intent = Intent(activity, CloseTiesActivity::class.java)
                startActivity(intent)
                return@onItemClick
            }
            if (position == 2) {
                return@onItemClick
            }
            // Account rows start at 4 (at most 10 of them, the last one adds an account); later rows are offset from sectionPosition
            var sectionPosition = 3 + 1
            val numberOfExistingAccounts = min(accountsInternal.count() + 1, 10)
            // Worked example: with 3 accounts, numberOfExistingAccounts is 4, so positions 4 to 6
            // are accounts, 7 is the add row and sectionPosition is 8. With 10 accounts, min caps
            // the count at 10, sectionPosition is 14 and no add row exists.
            sectionPosition+=numberOfExistingAccounts
            // In edit mode, taps on existing account rows do nothing here; any other row,
            // including the add row, ends edit mode.
            if (isEditingTableView) {
                if (position <= 3) {
                    updateEditingTableView(false)
                } else if (position < sectionPosition) {

                    // The add row exists only while there are fewer than 10 accounts; taps on
                    // existing account rows fall through without action.
                    if (accountsInternal.count() < 10 && position == sectionPosition - 1) {
                        updateEditingTableView(false)
                    }
                } else {
                    updateEditingTableView(false)
                }

                return@onItemClick
            } else {
                if (position <= 3) {
                    return@onItemClick
                } else if (position < sectionPosition) {
                    if (accountsInternal.count() < 10 && position == sectionPosition - 1) {
                        // In previewing mode a message is shown instead of making the change; the
                        // same check guards several actions below.
                        if (LoginSingleton.getInstance(activity as AppCompatActivity).isAppPreviewing) {
                            LoginSingleton.getInstance(activity as AppCompatActivity).showIsPreviewingMessage(activity as AppCompatActivity)
                            return@onItemClick
                        }
                        val text = listOf("Add a phone number", "Add a Email address")
                        val hostActivity = activity as Activity
                        val builder = AlertDialog.Builder(hostActivity)
                        builder.setTitle("Claim additional accounts")
                        builder.setNegativeButton("Cancel") { dialog, which ->
                        }
                        // which is the index into text: 0 starts the phone-number flow and 1 the
                        // email flow, each with its own completion object.
                        builder.setItems(text.toTypedArray()) { dialog, which ->
                            if (which == 0) {
                                LoginSingleton.getInstance(hostActivity).addAdditionalPhoneNumber(hostActivity, true, ExtrasFragmentAddPhoneNumberCompletion)
                            } else if (which == 1) {
                                LoginSingleton.getInstance(hostActivity).addAdditionalEmail(hostActivity, true, ExtrasFragmentAddEmailCompletion)
                            }
                        }
                        val alert = builder.create()
                        // The dialog can be closed only through its items or its Cancel button,
                        // not by back or by an outside tap.
                        alert.setCancelable(false)
                        alert.setCanceledOnTouchOutside(false)
                        alert.show()
                        // The button colour is set after show() because getButton returns the
                        // button only once the dialog has been shown.
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity as Activity, R.color.tintColor))
                    } else {
                        // Account rows start at position 4, so position 5 maps to
                        // accountsInternal[1].
                        val index: Int = position - 4
                        val targetAccountClicked = accountsInternal[index]
                        // Reads the favorite from the snapshot rather than from the
                        // favoriteAccount property; tapping the account that is already primary
                        // does nothing.
                        val favoriteAccount = LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!.get("favorite_account_identifier")
                        if (favoriteAccount == targetAccountClicked) {
                            return@onItemClick
                        }
                        val hostActivity = activity as Activity
                        val builder = AlertDialog.Builder(hostActivity)
                        builder.setTitle("Set $targetAccountClicked as the primary account?")
                        builder.setMessage("The primary account is used and included for the recipient when you send Truths or Truth requests.")
                        builder.setNegativeButton("Cancel") { dialog, which ->
                        }
                        builder.setPositiveButton("Change") { dialog, which ->
                            val userRef = LoginSingleton.getInstance(hostActivity).userRef
                            // Only the user document is written here; no field of this fragment
                            // changes in this handler.
                            userRef!!.update(mapOf("favorite_account_identifier" to targetAccountClicked))
                        }

                        val alert = builder.create()
                        alert.setCancelable(false)
                        alert.setCanceledOnTouchOutside(false)
                        alert.show()
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity as Activity, R.color.tintColor))
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity as Activity, R.color.tintColor))
                    }
                } else {
                    // From sectionPosition on, the offsets are fixed. Offsets 0, 2, 4, 6, 8 and 13
                    // return without action, and offsets 1, 3, 5, 7, 9, 10, 11, 12 and 14 each
                    // start one action. With 3 accounts, for example, the blocked-accounts row is
                    // position 9 and sign-out is position 22.
                    if (position == sectionPosition) {
                        return@onItemClick
                    } else if (position == sectionPosition + 1) {
                        val intent = Intent(activity, BlockedAccountsActivity::class.java)

                        // Marks that a detail screen is opening; onResume clears the flag on
                        // return.
                        seguingIntoDetail = true

                        startActivity(intent)
                    } else if (position == sectionPosition + 2) {
                        return@onItemClick
                    } else if (position == sectionPosition + 3) {
                        if (LoginSingleton.getInstance(activity as AppCompatActivity).isAppPreviewing) {
                            LoginSingleton.getInstance(activity as AppCompatActivity).showIsPreviewingMessage(activity as AppCompatActivity)
                            return@onItemClick
                        }
                        // Loads purchase data through InAppPurchaseObject; the closure object gets
                        // this fragment so it can report back to it.
                        InAppPurchaseObject.getInstance(activity as AppCompatActivity).getEverything(activity as AppCompatActivity, ExtrasFragmentOnCreateViewClosure2x1(this@ExtrasFragment))
                    } else if (position == sectionPosition + 4) {
                        return@onItemClick
                    } else if (position == sectionPosition + 5) { // Change Your Name Btn
                        if (LoginSingleton.getInstance(activity as AppCompatActivity).isAppPreviewing) {
                            LoginSingleton.getInstance(activity as AppCompatActivity).showIsPreviewingMessage(activity as AppCompatActivity)
                            return@onItemClick
                        }
                        LoginSingleton.getInstance(activity as Activity).updateUserNameWithActivity(activity as Activity, false, ExtrasFragmentUpdateNameCompletion(this@ExtrasFragment))
                    } else if (position == sectionPosition + 6) {
                        return@onItemClick
                    } else if (position == sectionPosition + 7) { // Change Phone Number Btn
                        if (LoginSingleton.getInstance(activity as AppCompatActivity).isAppPreviewing) {
                            LoginSingleton.getInstance(activity as AppCompatActivity).showIsPreviewingMessage(activity as AppCompatActivity)
                            return@onItemClick
                        }
                        changedPhoneNumberPressed()

                    } else if (position == sectionPosition + 8) {
                        return@onItemClick
                    } else if (position == sectionPosition + 9) {
                        // The two phone-number prompts differ only in title, button label and
                        // listener; each listener holds this fragment.
                        LoginSingleton.getInstance(activity as Activity).getAPhoneNumberWithAlertTitle("Enter the phone number and create a Truth in the next page", null, "Next", true, false, activity as Activity, ExtrasFragmentSendTruthPhoneNumberListener(this@ExtrasFragment))
                    } else if (position == sectionPosition + 10) {
                        LoginSingleton.getInstance(activity as Activity).getAPhoneNumberWithAlertTitle("Enter a phone number, and a Truth will be requested to this phone number", null, "Request", true, false, activity as Activity, ExtrasFragmentRequestTruthPhoneNumberListener(this@ExtrasFragment))
                    } else if (position == sectionPosition + 11) {
                        // The action is defined from extrasFragment, so navigation is skipped when
                        // the controller is already elsewhere, for example after a fast second tap
                        // has already navigated.
                        val navController = NavHostFragment.findNavController(fragmentManager!!.findFragmentById(R.id.nav_host_fragment)!!)

                        if (navController.currentDestination?.id == R.id.extrasFragment) {
                            val action =
                                ExtrasFragmentDirections.actionExtrasFragmentToUnsubscribeSettingsFragment()

                            seguingIntoDetail = true

                            navController.navigate(action)
                        }
                    } else if (position == sectionPosition + 12) {
                        val intent = Intent(activity, PrivatePolicyActivity::class.java)

                        seguingIntoDetail = true

                        startActivity(intent)
                    }  else if (position == sectionPosition + 13) {
                        return@onItemClick
                    }  else if (position == sectionPosition + 14) { // Sign out
                        // Clearing the adapter reference first turns reloadData and the setters
                        // into no-ops during sign-out; the RecyclerView still keeps its own
                        // reference to the adapter.
                        viewAdapter = null
                        LoginSingleton.getInstance(activity as Activity).signOut(activity as Activity)
                    }
                }
            }

        }


        // Runs after the first layout pass: it removes itself, gives the layout manager the
        // measured RecyclerView height, and recomputes row heights that depend on it. If the
        // fragment is detached, it returns before removing itself, so it runs again on the next
        // layout.
        globalLayoutListener = object :
                ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (activity == null)  {
                    return
                }
                rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)

                recyclerView.layoutManager.let {
                    (it as ScrollBarLinearLayoutManager).recyclerViewFrameHeight = recyclerView.height
                    viewAdapter!!.calculateHeightAtEveryPositionOnce()
                }
            }
        }
        rootView!!.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        return rootView!!
    }

    /**
     * Kept as a field so the listener can pass itself to removeOnGlobalLayoutListener.
     */
    lateinit var globalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener
    
    override fun onStart() {
        super.onStart()
        // The edit button belongs to MainActivity; its click listener is installed once per
        // fragment instance.
        if (!onStartCalledOnce) {
            (activity as MainActivity).titleView.text = "More"
            (activity as MainActivity).editBtn.text = "Edit"
            // Shared by every click and handed to the sheet's listener; while it holds true,
            // further clicks do not open a second sheet.
            val isSheetShown = AtomicReference<Boolean?>(false)
            (activity as MainActivity).editBtn.setOnClickListener {
                // In edit mode the button only ends editing, and updateEditingTableView sets its
                // label back to "Edit".
                if (isEditingTableView) {
                    updateEditingTableView(!isEditingTableView)

                } else {
                    if (isSheetShown.get() == true) {
                        return@setOnClickListener
                    }
                    isSheetShown.set(true)
                    val modalBottomSheet = ModalBottomSheet3Options()
                    modalBottomSheet.firstOptionTitle = "Update Status"
                    modalBottomSheet.secondOptionTitle = "Set Today's Status"
                    modalBottomSheet.thirdOptionTitle = "Edit Accounts"
                    modalBottomSheet.bottomSheetOnClickListener = ExtrasFragmentEditOptionsListener(modalBottomSheet, isSheetShown, this@ExtrasFragment)

                    modalBottomSheet.show(
                        (activity as AppCompatActivity).supportFragmentManager,
                        "ModalBottomSheet")
                }
            }

            onStartCalledOnce = true
        }
    }


    override fun onResume() {

        super.onResume()
        // Back from any detail screen: clear the flag, register again with the singleton, refresh
        // today's condition and redraw.
        seguingIntoDetail = false
        LoginSingleton.getInstance(activity as Activity).extrasFragment = this
        updateTodaysConditionIfNeeded()
        reloadData()
    }

    override fun onStop() {

        super.onStop()
    }

    override fun onDestroy() {

        super.onDestroy()
        // Removes the singleton's reference so it no longer points at this destroyed fragment.
        LoginSingleton.getInstance(activity as Activity).extrasFragment = null

    }

    /**
     * Does nothing while viewAdapter is null, that is, before the first onCreateView or after
     * sign-out.
     */
    fun reloadData() {
        if (viewAdapter != null) {
            viewAdapter!!.notifyDataSetChanged()
        }
    }


    var timerStarted = false

    /**
     * Picks the condition day, looks up LoginSingleton.conditionRecords under a year/month/day
     * key, and updates todaysCondition and todaysConditionText. It redraws only when the
     * two-decimal rounded value changes.
     */
    fun updateTodaysConditionIfNeeded() {

        val calendar = Calendar.getInstance()
        // calendar only supplies the current hour; conditionDay is the one that may be shifted and
        // is then used to build the key.
        val conditionDay = Calendar.getInstance()
        calendar.setTime(Date())
        // Before 3 AM the previous day's record is used
        if (calendar.get(Calendar.HOUR_OF_DAY) < 3) {

            conditionDay.add(Calendar.DATE, -1)
        }

        val conditionRecords = LoginSingleton.getInstance(activity as AppCompatActivity).conditionRecords

        // The month is made 1-based with +1, and no part is zero-padded, so a key has the form
        // year/3/5 rather than year/03/05.
        todayConditionDateString = conditionDay.get(Calendar.YEAR).toString() + "/" + (conditionDay.get(Calendar.MONTH) + 1) + "/" + (conditionDay.get(Calendar.DAY_OF_MONTH))

        // Cleared on every call, so the text survives only if the day's record is a map with a "t"
        // entry.
        todaysConditionText = ""

        // Rounds to two decimals: 0.456 gives 45.6 + 0.5 = 46.1, toInt gives 46, and the result is
        // 0.46. The value -1.0 gives -99.5, toInt truncates toward zero to -99, and the result is
        // -0.99.
        val currentCondition = (todaysCondition * 100f + 0.5).toInt() / 100f.toDouble()

        var newCondition = -1.0

        if (conditionRecords[todayConditionDateString] == null) {
            // With no record, -1.0 rounds to -0.99 and fails this test, so only a real stored
            // value of -0.1 or more is reset to -1.0 and redrawn.
            if (currentCondition >= -0.1) {
                todaysCondition = -1.0
                viewAdapter?.notifyDataSetChanged()
            }
        } else {

            val record = LoginSingleton.getInstance(activity as AppCompatActivity).conditionRecords[todayConditionDateString]!!

            // A record is either a bare number or a map with "r" for the value and "t" for the
            // text; a map without "r" leaves newCondition at -1.0.
            if (record is Number) {
                newCondition = record.toDouble()
            } else {
                val recordDict = record as Map<String, Any>
                val r = recordDict.get("r") as Number?
                val text = recordDict.get("t") as String?
                if (r != null) {
                    // Uses the same two-decimal rounding as currentCondition.
                    newCondition = ((r.toFloat() * 100f) + 0.5).toInt() / 100f.toDouble()
                }
                if (text != null) {
                    todaysConditionText = text
                }
            }

            // Both sides are rounded, so a current 0.46 and a stored 0.456 compare equal and
            // nothing is redrawn. A new text with an unchanged value updates todaysConditionText
            // but does not notify the adapter.
            if (currentCondition != (newCondition * 100f + 0.5).toInt() / 100f.toDouble()) {
                todaysCondition = newCondition
                viewAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Two steps: the user picks one account from the user document, then types an exact phrase in
     * a second dialog before a callable cloud function deletes that account's data.
     */
    fun changedPhoneNumberPressed() {

        val text = mutableListOf<String>()
        val accountsToBeDeleted = mutableListOf<String>()
        // Reads the list from the snapshot rather than accountsInternal. text and
        // accountsToBeDeleted are built in the same order, so the which index from setItems
        // selects the matching account.
        var count = (LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!.get("account_identifiers") as List<String>).size
        for (index in 0..count-1) {
            val account = LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!.get("account_identifiers") as List<String>
            text.add("Delete data from ${account[index]}")
            accountsToBeDeleted.add("${account[index]}")
        }
        val hostActivity = activity as Activity
        val builder = AlertDialog.Builder(hostActivity)
        val titleTextView = TextView(hostActivity)
        titleTextView.setTextColor(Color.BLACK)
        val message = "Select the previous phone number, and delete Truths and Truth requests that belong to the previous phone number in the next page\n \nThe previous number has to be one of your current accounts."
        val spannable = SpannableString(message)
        // Spans are layered: 16sp normal over the whole message, then 9sp on the "\n \n" gap
        // starting at offset 128, and 18sp sans-serif-medium on offsets 0 to 128.
        spannable.setSpan(AbsoluteSizeSpan(16, true), 0, spannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannable.setSpan(
            StyleSpan(Typeface.NORMAL),
            0,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(AbsoluteSizeSpan(9, true), 128, 128 + "\n \n".length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannable.setSpan(AbsoluteSizeSpan(18, true), 0, 128, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannable.setSpan(TypefaceSpan("sans-serif-medium"), 0, 128, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        titleTextView.text = spannable
        titleTextView.setPadding(pxFromDp(hostActivity, 24F).toInt(), pxFromDp(hostActivity, 18.5F).toInt(), pxFromDp(hostActivity, 24F).toInt(), pxFromDp(hostActivity, 6F).toInt())
        titleTextView.isSingleLine = false
        builder.setCustomTitle(titleTextView)
        builder.setNegativeButton("Cancel") { dialog, which ->
        }
        builder.setItems(text.toTypedArray()) { dialog, which ->

            val accountToDelete = accountsToBeDeleted[which]
            val customLayout = hostActivity.layoutInflater.inflate(R.layout.alert_dialog_with_textfield_view, null)
            val editText = customLayout.findViewById<EditText>(R.id.editText)
            val deleteDataRequiredString = "Delete data from $accountToDelete"
            editText.hint = deleteDataRequiredString
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Only letters, digits and the characters of the required phrase can be typed, so the
            // phrase, spaces included, can always be entered.
            editText.keyListener = DigitsKeyListener.getInstance("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890" + deleteDataRequiredString)
            val builder2 = AlertDialog.Builder(hostActivity)
            val titleTextView = TextView(hostActivity)
            titleTextView.setTextColor(Color.BLACK)
            val message2 = "Type \"Delete data from $accountToDelete\" (without quotation) to confirm deleting data"
            val message3 = "All Truths and Truth requests that belong to $accountToDelete to will be permanently deleted"
            val message = message2 + "\n \n" + message3
            val spannable = SpannableString(message)
            spannable.setSpan(AbsoluteSizeSpan(16, true), 0, spannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            spannable.setSpan(
                StyleSpan(Typeface.NORMAL),
                0,
                spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Here the span boundaries come from message2.length, so the 18sp medium style covers
            // the typing instruction and the 9sp gap sits between the two sentences.
            spannable.setSpan(AbsoluteSizeSpan(9, true), message2.length, message2.length + "\n \n".length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            spannable.setSpan(AbsoluteSizeSpan(18, true), 0, message2.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            spannable.setSpan(TypefaceSpan("sans-serif-medium"), 0, message2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            titleTextView.text = spannable
            titleTextView.setPadding(pxFromDp(hostActivity, 24F).toInt(), pxFromDp(hostActivity, 18.5F).toInt(), pxFromDp(hostActivity, 24F).toInt(), pxFromDp(hostActivity, 6F).toInt())
            titleTextView.isSingleLine = false
            builder2.setCustomTitle(titleTextView)
            builder2.setView(customLayout)
                    // Add action buttons
                    .setPositiveButton("Delete data") { dialog, id ->
                        val inputMethodManager: InputMethodManager? =
                                hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                        // Hides the keyboard before the progress dialog appears.
                        inputMethodManager?.hideSoftInputFromWindow(editText.windowToken, 0)
                        // Must match exactly and case-sensitively; the button is already disabled
                        // otherwise, so this check repeats updateDeleteDataEnabledState.
                        if (editText.text.toString().equals(deleteDataRequiredString)) {
                                    val spannableString = SpannableString("Loading")
                                    spannableString.setSpan(AbsoluteSizeSpan(17, true), 0, "Loading".length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                                    spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, "Loading".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    spannableString.setSpan(ForegroundColorSpan(Color.BLACK), 0, "Loading".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    // The indeterminate progress dialog stays up until the
                                    // callable's task completes.
                                    val progress = ProgressDialog.show(hostActivity, "", spannableString, true)

                                    val data = hashMapOf(
                                            "deleting_account_identifier" to accountToDelete
                                    )

                                    val functions = SendMessageSingleton.getInstance(hostActivity).functions
                                    // continueWith without an executor runs on the main thread, so
                                    // the continuation can show dialogs and change the progress
                                    // dialog directly.
                                    functions.getHttpsCallable(" v")
                                            .call(data)
                                            .continueWith { task ->
                                                if (!task.isSuccessful) {

                                                    val e = task.exception
                                                    // For FirebaseFunctionsException the details are
                                                    // shown, and null details give an empty message; any
                                                    // other failure is shown through its toString().
                                                    if (e is FirebaseFunctionsException) {
                                                        val message = e.details as String?
                                                        showAlertWithTitle("Error", message ?: "", null, hostActivity)
                                                    } else {
                                                        showAlertWithTitle("Error", e.toString(), null, hostActivity)
                                                    }

                                                    progress.dismiss()
                                                    return@continueWith
                                                } else {

                                                    val spannableString = SpannableString("Success")
                                                    spannableString.setSpan(AbsoluteSizeSpan(17, true), 0, "Success".length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                                                    spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, "Success".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                                    spannableString.setSpan(ForegroundColorSpan(Color.BLACK), 0, "Success".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                                    progress.setMessage(spannableString)
                                                    // On success the message becomes "Success" and the
                                                    // spinner is replaced by a check drawable with
                                                    // 140x140 px bounds; the dialog is dismissed after
                                                    // 1000 ms.
                                                    val d: Drawable = ContextCompat.getDrawable(hostActivity, R.drawable.ic_checkpx)!!
                                                    d.bounds = Rect(0, 0, 140, 140)
                                                    progress.setIndeterminateDrawable(d)
                                                    val returnToRootHandler1 = Handler()
                                                    returnToRootHandler1.postDelayed(Runnable {
                                                        progress.dismiss()
                                                    }, 1 * 1000.toLong())
                                                    Unit
                                                }
                                            }
                                }


                    }
                    .setNegativeButton(R.string.cancel) { dialog, id ->
                    }
            // Created before show() so that the text watcher can refer to this dialog.
            val deleteDataDialog = builder2.create()
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Each edit re-checks the text, so the Delete button is enabled only while the
                    // typed text equals the phrase.
                    updateDeleteDataEnabledState(deleteDataRequiredString, deleteDataDialog, hostActivity, s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            editText.requestFocus()
            val window = deleteDataDialog.getWindow()
            // Asks for the soft keyboard to be visible when the dialog window appears.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            deleteDataDialog.show()
            // Sets the starting button state after show(), because the positive button exists only
            // then; the empty field leaves it disabled.
            updateDeleteDataEnabledState(deleteDataRequiredString, deleteDataDialog, hostActivity, editText.text?.toString() ?: "null")
            deleteDataDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(hostActivity, R.color.tintColor))
            // The typed-phrase dialog closes only through its buttons.
            deleteDataDialog.setCancelable(false)
            deleteDataDialog.setCanceledOnTouchOutside(false)
        }
        val alert = builder.create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity as Activity, R.color.tintColor))
    }
    /**
     * Enables the positive button and gives it the tint colour only on an exact, case-sensitive
     * match; otherwise it is disabled and uses the placeholder colour. The dialog must already be
     * shown, because getButton is used.
     */
    private fun updateDeleteDataEnabledState(deleteDataRequiredString: String, deleteDataDialog: androidx.appcompat.app.AlertDialog, activity: Activity, content: String) {
        if (content.equals(deleteDataRequiredString)) {
            deleteDataDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            deleteDataDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.tintColor))
        } else {
            deleteDataDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            deleteDataDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.placeholderColor))
        }
    }

    fun pxFromDp(context: Context, dp: Float): Float {
        // For example, 24 dp at density 2.0 gives 48 px; callers truncate the result with toInt().
        return dp * context.resources.displayMetrics.density
    }


    /**
     * Asks for confirmation before an account is removed. Cancel, back or an outside tap ends edit
     * mode. Remove blocks touches on the whole window and passes the identifier to
     * LoginSingleton.deleteAccount with a completion that holds this fragment and the activity.
     */
    fun deletingAccountCheck(deletingAccountIdentifier: String) {
        val hostActivity = activity as Activity
        val builder = AlertDialog.Builder(hostActivity)
        builder.setTitle("Confirm Removing $deletingAccountIdentifier")
        builder.setMessage("You will no longer be able to see Truths and Truth requests for this account until you verify this account again.")
        builder.setNegativeButton("Cancel") { dialog, which ->
            updateEditingTableView(false)
        }
        builder.setPositiveButton("Remove") { dialog, which ->
            hostActivity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            LoginSingleton.getInstance(hostActivity).deleteAccount(deletingAccountIdentifier, hostActivity, ExtrasFragmentDeleteAccountCompletion(this@ExtrasFragment, hostActivity))
        }

        val alert = builder.create()

        alert.show()
        // This dialog stays cancelable, so this listener also handles back and outside taps, not
        // only Cancel.
        alert.setOnCancelListener(DialogInterface.OnCancelListener {
            updateEditingTableView(false)
        })
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity as Activity, R.color.tintColor))
    }


    /**
     * Read by the row-tap handler and the edit button; change it only through
     * updateEditingTableView so the button label and the list stay in step.
     */
    var isEditingTableView: Boolean = false
    fun updateEditingTableView(editIt: Boolean) {
        // Acts only on a real change: it sets the flag, swaps the button label between "Done" and
        // "Edit", and redraws. Repeated calls with the same value do nothing.
        if (editIt != isEditingTableView) {
            isEditingTableView = editIt
            (activity as MainActivity).editBtn.text = if (isEditingTableView) "Done" else "Edit"
            reloadData()
        }
    }


    /**
     * Same as showAlertWithTitle with the title fixed to "Error"; a null button text becomes "OK",
     * and the alert can be closed only by its button.
     */
    fun showErrorMessage(messageString: String, cancelBtnText: String?, activity: Activity) {

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Error")
        builder.setMessage(messageString)
        builder.setNegativeButton(cancelBtnText ?: "OK") { dialog, which ->
        }

        val alert = builder.create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.tintColor))
    }

    /**
     * Takes the activity as a parameter, so the callable's continuation can pass the hostActivity
     * captured when the dialog was built instead of reading the fragment's activity.
     */
    fun showAlertWithTitle(titleText: String, messageString: String, cancelBtnText: String?, activity: Activity) {

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(titleText)
        builder.setMessage(messageString)
        builder.setNegativeButton(cancelBtnText ?: "OK") { dialog, which ->
        }

        val alert = builder.create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.tintColor))
    }
}
