package com.evdato

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface.BOLD
import android.graphics.Typeface.NORMAL
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evdato.singletons.CryptLib
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.evdato.singletons.SendMessageSingleton
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

class MessageListFragment : Fragment() {

    lateinit var xBtn: AppCompatImageButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: MessageListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    lateinit var searchBar: AppCompatEditText
    val appPreviewTruthIdentifier = "user_one@mail^example=user_two@mail^example=1654959847"
    var totalNumberOfUnreadMessages : Long = 0
    var truthsArray: MutableList<MutableMap<String, Any>> = mutableListOf()
    var truthsSearchArray: MutableList<MutableMap<String, Any>> = mutableListOf()
    var truthsSearchMessagesArray: MutableList<MutableMap<String, Any>> = mutableListOf()
    var searchingMessagesCache: MutableMap<String, List<Map<String, Any>>> = mutableMapOf()
    var searchingMessagesSharedPreferencesCache: MutableMap<String, SharedPreferences> = mutableMapOf()
    var isSecondLayer: Boolean = false
    private lateinit var noDataPlaceholderLabel : AppCompatTextView
    var truthRecipientIdentifier: String? = null
    var incomingBubbleDrawableLocal: Drawable? = null
    var hasUnreadTruthRequests: Boolean = false
        set(value) {
            field = value

            if (isVisible) {
                if (this.isSecondLayer == false) {
                    this.truthRequestUnreadDot?.setVisibility(if (value) View.VISIBLE else View.GONE)
                    if (this.hasUnreadTruthRequests) {
                        this.truthRequestUnreadDot?.background= ContextCompat.getDrawable(activity as AppCompatActivity, R.drawable.unread_truth_request_circle)
                    }
                } else {
                    this.truthRequestUnreadDot?.setVisibility(View.GONE)
                }
            }
        }
    var truth_request_sender_identifier: String? = null
    var selected_truth_identifier_to_segue: String? = null
    var selected_message_identifier_to_segue: String? = null
    var noop: String? = null
    var other_account_identifier: String? = null
    var isReceiverAlsoOneOfYourAccounts: Boolean = false
    var firstLayerTruthIdentifier: String? = null
    var open_truth_requests = false

    var segue_automatically_to_selected_truth_identifier_from_notification = false
    var segue_automatically_to_selected_truth_identifier = false

    var firstLoaded = true
    var truthRequestUnreadDot : View? = null
    var isFragmentInitialized = false
    var oldAndroidVersion = false
    var showingSetNameAlertDialog = false
    var rootView: View? = null

    var onStartCalledOnce = false

    var showingNewPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // The fragment keeps its view across navigation. On return it hands back the same
        // rootView, so the list, search text and scroll position stay as they were, and it only
        // restores the toolbar title.
        if (isFragmentInitialized && rootView != null) {
            if (isSecondLayer) {
                (activity as MainActivity).titleView.text=noop
            } else {
                (activity as MainActivity).titleView.text="Messages"
            }
            // The old view can still be attached to a parent that is running an exit transition.
            // Ending that transition detaches it so the same view can be returned and attached
            // again.
            if (rootView!!.parent != null) {
                (rootView!!.parent as ViewGroup).endViewTransition(rootView)
            }
            return rootView//go back to main view
        }

        // The second-layer setup is read once from the hosting MainActivity. The early return
        // above skips it on later calls, so these values are fixed for the life of this fragment.
        if ((activity as MainActivity).isSecondLayer) {
            this.isSecondLayer = true
            this.noop  = (activity as MainActivity).noop
            this.other_account_identifier = (activity as MainActivity).other_account_identifier
            this.firstLayerTruthIdentifier = (activity as MainActivity).firstLayerTruthIdentifier
            this.isReceiverAlsoOneOfYourAccounts = (activity as MainActivity).isReceiverAlsoOneOfYourAccounts
        } else {
            if ((activity as MainActivity).selected_truth_identifier_to_segue != null) {
                // While the app is previewing, any requested segue is redirected to the fixed
                // preview truth identifier.
                this.selected_truth_identifier_to_segue = if (LoginSingleton.getInstance(activity as AppCompatActivity).isAppPreviewing)  {
                    appPreviewTruthIdentifier
                }
                else {
                    (activity as MainActivity).selected_truth_identifier_to_segue
                }
                this.selected_message_identifier_to_segue = (activity as MainActivity).selected_message_identifier_to_segue
                // Both flags are set so the segue runs either from the userDataChanged setter
                // (once data arrives) or from onStart, whichever sees the truth first.
                this.segue_automatically_to_selected_truth_identifier_from_notification = true
                this.segue_automatically_to_selected_truth_identifier = true
            }
        }


        // On API 26 and below the global layout listener starts as a no-op, because
        // oldAndroidVersion is already true.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            oldAndroidVersion = true
        }
        isFragmentInitialized=true
        val view = inflater.inflate(R.layout.fragment_message_list, container, false)
        rootView=view

        // The singletons hold a reference back to this fragment to push updates. The first and
        // second layer register under separate fields so the two instances do not replace each
        // other.
        if (isSecondLayer) {
            RealTimeDatabaseSingleton.getInstance(activity as MainActivity).secondLayerMessageListFragment = this
            LoginSingleton.getInstance(activity as MainActivity).secondLayerMessageListFragment = this
        } else {
            val inAppPurchase = InAppPurchaseObject.getInstance(activity as AppCompatActivity)
            inAppPurchase.initializeBillingClient(activity as AppCompatActivity)

            // A missing user document, or one whose name is an empty string, prompts the user to
            // set a name before using the list.
            if (LoginSingleton.getInstance(activity as Activity).userDocSnapshot  == null) {
                LoginSingleton.getInstance(activity as Activity).realTimeDatabaseSingleton.truthsDictionary

                showSetNameAlertController()
            }
            else if (((LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!["name"]) == "")) {
                showSetNameAlertController()
            }

            RealTimeDatabaseSingleton.getInstance(activity as Activity).messageListFragment = this
            LoginSingleton.getInstance(activity as Activity).messageListFragment = this
            SendMessageSingleton.getInstance(activity as Activity).messageListFragment = this
        }


        searchBar = view.findViewById<AppCompatEditText>(R.id.searchBar)!!
        xBtn = view.findViewById<AppCompatImageButton>(R.id.xBtn)!!

        val context = activity as MainActivity
        viewManager = LinearLayoutManager(context)

        // The adapter receives the same list instances the fragment mutates. Later code must clear
        // and refill these lists in place, never reassign them, or the adapter keeps showing stale
        // lists.
        viewAdapter = MessageListAdapter(truthsArray, truthsSearchArray, truthsSearchMessagesArray, this.firstLayerTruthIdentifier, this.searchBar.text.toString(), WeakReference(this))

        noDataPlaceholderLabel = view.findViewById<AppCompatTextView>(R.id.noDataPlaceholderLabel)!!
        (noDataPlaceholderLabel.layoutParams as ConstraintLayout.LayoutParams).let { params ->
            val displayMetrics = DisplayMetrics()
            (activity as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            // This centres the placeholder in the space below the status bar, less 54dp of other
            // chrome and 24px of nudge. Example: a 2000px screen with a 60px status bar at density
            // 3 gives 1940 − 162 = 1778, then 1778 / 2 − 24 = 865px top margin.
            val screenHeight = displayMetrics.heightPixels - getStatusBarHeight()
            params.setMargins(0, (((screenHeight - pxFromDp(activity as Activity, 48f + 6f)) / 2f) - 24f).toInt(), 0, 0)
            noDataPlaceholderLabel.requestLayout()
        }



        recyclerView = view.findViewById<RecyclerView>(R.id.my_recycler_view)!!.apply {

            // Fixed size is set because item changes never resize the RecyclerView itself.
            // notifyDataSetChanged then relayouts only the children.
            setHasFixedSize(true)

            layoutManager = viewManager

            adapter = viewAdapter

        }
        recyclerView.onItemClick { _, position, _ ->
            if (isSecondLayer) {
                // Rows in the second layer open the chat through this fragment's segueToMessaging,
                // with animation. They do not clear the unread count here.
                if (((activity as MainActivity).applicationContext as MyApplication).hasInternetConnection(true)) {
                    val truth =
                        if (truthsSearchArray.count() > 0 || (searchBar.text?.count()
                                ?: 0) > 0
                        ) {
                            // While searching, the list shows name matches at positions 0..n−1,
                            // one extra row at n, and message matches from n+1. Example: with 3
                            // name matches, position 5 maps to message match 1. A tap on the extra
                            // row, or past the end, matches neither lookup and is ignored.
                            truthsSearchArray.getOrNull(position) ?: truthsSearchMessagesArray.getOrNull(position - 1 - truthsSearchArray.size) ?: return@onItemClick
                        } else {
                            truthsArray[position]
                        }

                    val selected_searched_message_identifier = truth["searched_message_identifier"] as String?
                    segueToMessaging(
                        truth["truth_identifier"] as String,
                        null,
                        selected_searched_message_identifier,
                        truth["account_identifier"] as String,
                        truth["noop"] as String,
                        truth["o_a_i"] as String,
                        true,
                        truth
                    )
                } else {
                    (context.applicationContext as MyApplication).showErrorMessage("Please try later when internet is connected.", null, activity as Activity)
                }
            } else {
                 if ((context.applicationContext as MyApplication).hasInternetConnection(true)) {
                     // Searching counts as active if either name matches exist or the search bar
                     // has text. This way message-only results still use the search layout.
                     val truth = if (truthsSearchArray.count() > 0 || (searchBar.text?.count() ?: 0) > 0) {
                         truthsSearchArray.getOrNull(position) ?: truthsSearchMessagesArray.getOrNull(position - 1 - truthsSearchArray.size) ?: return@onItemClick
                     }
                     else {
                         truthsArray[position]
                     }

                     // A search row can be a copy of the truth (message matches are built with
                     // toMutableMap). The original in truthsArray is found by truth_identifier, so
                     // both it and the tapped row get u_c set to 0.
                     if (truthsSearchArray.count() > 0 || (searchBar.text?.count() ?: 0) > 0) {
                         truthsArray.forEachIndexed { index, truthLocal: MutableMap<String, Any> ->
                             if (truth["truth_identifier"] as String == truthLocal["truth_identifier"]) {
                                 viewManager.findViewByPosition(position)?.findViewById<AppCompatTextView?>(R.id.newTextLength)?.setVisibility(View.INVISIBLE)
                                 // Only a non-null u_c is subtracted from the global unread total.
                                 // A repeat tap then subtracts 0, because u_c was already zeroed.
                                 if (truthLocal["u_c"] != null) {
                                     LoginSingleton.getInstance(activity as AppCompatActivity).decrementUnreadMessages((truthLocal["u_c"] as Number).toLong(),(truth["truth_identifier"] as String), null, (position==0))
                                 }
                                 truth["u_c"] = 0
                                 truthLocal["u_c"] = 0

                                 return@forEachIndexed
                             }
                         }
                     }
                     else {
                         // Outside search, the tapped row is on screen, so findViewByPosition is
                         // expected to return it. The unread badge is hidden right away instead of
                         // waiting for a rebind.
                         viewManager.findViewByPosition(position)!!.findViewById<AppCompatTextView>(R.id.newTextLength)?.setVisibility(View.INVISIBLE)
                         LoginSingleton.getInstance(activity as AppCompatActivity).decrementUnreadMessages((truthsArray[position]["u_c"] as Number).toLong(),(truthsArray[position]["truth_identifier"] as String), null, false)
                         truthsArray[position]["u_c"] = 0
                     }
                     (activity as MainActivity).segueToMessaging(
                        truth["truth_identifier"] as String,
                        null,
                        input_account_identifiers = truth["account_identifier"] as String,
                        isSegueBackwards = false,
                        noop = truth["noop"] as String,
                        o_a_i = truth["o_a_i"] as String,
                        isSegueBackwardsOverride = true,
                        selected_searched_message_identifier = truth["searched_message_identifier"] as String?,
                        )
                } else {
                     (context.applicationContext as MyApplication).showErrorMessage(
                         "Please try later when internet is connected.",
                         null,
                         activity as Activity
                     )
                }
            }
        }

        // The placeholder is shown only when there are no truths at all, whatever the search
        // state.
        noDataPlaceholderLabel.isVisible = truthsArray.count() == 0

        // checkForNewTruthRequests runs before the first reload so the unread-request dot reflects
        // the user document already loaded.
        checkForNewTruthRequests()//Checks for new unread truth requests

        this.reloadTableViewData()

        // Clearing the text also fires afterTextChanged with an empty string. The explicit call
        // makes sure the search is reset even if the bar was already empty.
        this.xBtn.setOnClickListener { v ->
            this.searchBar.text?.clear()
            this.searchTextChanged("")
        }
        this.searchBar.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {


                searchTextChanged(s.toString())


            }
        })

        globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Once oldAndroidVersion is true this listener does nothing. It flips the flag on
                // the first layout pass that happens while the fragment is visible.
                if (oldAndroidVersion == true) {
                    return
                }
                if (this@MessageListFragment.isVisible) {

                    oldAndroidVersion = true
                }
            }
        }

        view.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        LoginSingleton.getInstance(activity as AppCompatActivity).initializeSoundsMethod(activity as AppCompatActivity)

        return view
    }

    fun getStatusBarHeight(): Int {
        // This looks up the platform's status bar height dimension by name. It returns 0 if the
        // resource is not found.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }


    fun dpFromPx(context: Context, px: Float) : Float {
        return px/context.resources.displayMetrics.density
    }

    fun pxFromDp(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }


    fun searchTextChanged (searchText: String) {

        // Non-empty text runs two searches: names, which fill truthsSearchArray, and decrypted
        // message bodies, which fill truthsSearchMessagesArray. Empty text only hides the clear
        // button and drops the message cache.
        if (searchText.count() > 0) {

            this.xBtn.setVisibility(View.VISIBLE)
            this.truthsSearchArray.clear()
            this.truthsArray.forEachIndexed forEachTruth@{ _, truth: MutableMap<String, Any> ->

                val exact_name = (if (truth["noop"] != null && (truth["noop"] as String).count() > 0) {
                    truth["noop"] as String
                } else {
                    truth["o_a_i"] as String
                }).lowercase(Locale.getDefault())

                if (exact_name.contains(this.searchBar.text.toString().lowercase(Locale.getDefault()))) {
                    this.truthsSearchArray.add(truth)
                }
            }

            val cached_indices_in_truths_array_of_search_message_matches = mutableMapOf<String, Int>()


            this.truthsSearchMessagesArray.clear()

            var found_enough = false
            val gson = Gson()

            // Every truth increments checked_all_truths, so one full pass over truthsArray always
            // ends this loop. Each truth adds at most one message match per pass. The 20-result
            // limit is checked only before a pass starts.
            while (found_enough == false &&  this.truthsSearchMessagesArray.count() < 20) { //Each iteration of while loop 1st layer covers all truths

                var checked_all_truths = 0
                this.truthsArray.forEachIndexed forEachTruth@{ indexTruth: Int, truth: MutableMap<String, Any> ->

                            var searchedMessages: List<Map<String, Any>>
                            val truth_identifier = truth["truth_identifier"] as String

                            val receiver_identifier: String
                            val sender_identifier: String

                            //Cache
                            if (this.searchingMessagesCache[truth_identifier]  != null) {
                                searchedMessages = this.searchingMessagesCache[truth_identifier]!!
                                val sharedPreferences = this.searchingMessagesSharedPreferencesCache[truth_identifier]!!
                                receiver_identifier = sharedPreferences.getString("receiver_identifier", "")!!
                                sender_identifier = sharedPreferences.getString("sender_identifier", "")!!
                            //Non Cached
                            } else {

                                // The preferences file name is prefixed with the numeric resource id
                                val sharedPreferences: SharedPreferences = (activity as Activity).getSharedPreferences(
                                    "2131951671" + truth_identifier, Context.MODE_PRIVATE
                                )

                                receiver_identifier = sharedPreferences.getString("receiver_identifier", "")!!
                                sender_identifier = sharedPreferences.getString("sender_identifier", "")!!
                                // A missing history or messages entry is read as an empty string.
                                // Gson returns null for empty input, and the branches below treat
                                // that as "no list".
                                val historyJsonString = sharedPreferences.getString("history", "")!!
                                val historyArray: MutableList<Map<String, Any>>? = gson.fromJson(historyJsonString, object : TypeToken<MutableList<Map<String, Any>>?>() {}.type)

                                val messagesJsonString = sharedPreferences.getString("messages", "")!!

                                val messagesArray: MutableList<Map<String, Any>>? = gson.fromJson(messagesJsonString, object : TypeToken<MutableList<Map<String, Any>>?>() {}.type)

                                var historyAndMessages: List<Map<String, Any>>
                                // History comes first, then current messages, so list order runs
                                // oldest to newest. The backward scan below therefore finds the
                                // newest match first.
                                if (historyArray != null && messagesArray != null) {
                                    historyArray.addAll(messagesArray)
                                    historyAndMessages = historyArray
                                }
                                else if (messagesArray != null) {
                                    historyAndMessages = messagesArray
                                }
                                else {
                                    historyAndMessages = emptyList()
                                }

                                val sender = sharedPreferences.getString("sender_identifier",null)
                                if (sender != null) {
                                    // The comparison result does not decide whether the justifications are added
                                    LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!["account_identifiers"].let {
                                        for (id in it as List<String>) {
                                            sender == id
                                        }
                                    }
                                    // The stored justifications become a synthetic first message
                                    // with s set to true. Its time comes from createdTime, so the
                                    // opening text is searchable like any other message.
                                    val justifications = sharedPreferences.getString("justifications", null)
                                    // createdTime is stored as the raw bits of a Double in a Long
                                    // preference; see getDouble below.
                                    val time = sharedPreferences.getDouble( "createdTime", 0.0)
                                    if (justifications != null) {
                                        val message = listOf(
                                            mapOf (
                                            "m" to justifications,
                                            "t" to time,
                                            "tw" to time,
                                            "s" to true
                                            )
                                        )

                                        historyAndMessages = message + historyAndMessages
                                    }
                                }

                                searchedMessages = historyAndMessages

                                this.searchingMessagesCache[truth_identifier] = searchedMessages
                                this.searchingMessagesSharedPreferencesCache[truth_identifier] = sharedPreferences

                            }


                            // Resume just below the last match found for this truth
                            var loop_iteration = (if (cached_indices_in_truths_array_of_search_message_matches[truth_identifier] != null) {
                                cached_indices_in_truths_array_of_search_message_matches[truth_identifier]!!
                            }
                            else {
                                searchedMessages.count()
                            }) - 1

                            // The scan runs from the newest message backwards and stops at the
                            // first match. Only the latest matching message of each truth is
                            // listed.
                            while (loop_iteration >= 0) {

                                val message_dict = searchedMessages[loop_iteration]

                                // Decrypt messages
                                val decryptedMessage = CryptLib.getInstance().decryptCipherTextWithRandomIV(message_dict["m"] as String, LoginSingleton.getInstance(activity as AppCompatActivity).existingThreatMessagesWithTwo(sender_identifier, receiver_identifier)
                                )

                                if (decryptedMessage.contains(searchText, ignoreCase = true)) {
                                    // The match row is a copy of the truth carrying the matched
                                    // text, its identifier and its tw timestamp. The shared truth
                                    // map in truthsArray is left unchanged.
                                    val matchingTruth = truth.toMutableMap()
                                    matchingTruth["searched_message"] = decryptedMessage
                                    matchingTruth["searched_message_identifier"] = SendMessageSingleton.getInstance(activity as Activity).messageIdentifierGivenMessageDictionary(message_dict)
                                    matchingTruth["searched_message_timestamp"] = message_dict["tw"] as Any
                                    this.truthsSearchMessagesArray.add(matchingTruth)
                                    // The match index is remembered so that another pass over this
                                    // truth would resume below it rather than find the same
                                    // message again.
                                    cached_indices_in_truths_array_of_search_message_matches[truth_identifier] = loop_iteration
                                    break
                                }
                                loop_iteration -= 1
                            }

                        checked_all_truths += 1

                    }

                if (checked_all_truths == this.truthsArray.count()) {
                    found_enough = true
                }

            }


        } else {//No search
            this.xBtn.setVisibility(View.GONE)
            // Cleared only here, so decrypted search data stays in memory while any search text
            // remains.
            this.searchingMessagesCache.clear()
        }

        this.updateTitle()
        // The adapter receives the raw search text, which it can use to highlight or filter rows.
        this.viewAdapter.searchText = searchText
        this.viewAdapter.notifyDataSetChanged()



    }

    /**
     * Doubles are stored through their raw IEEE-754 bits in a Long, so the value reads back
     * exactly. For example, 1.5 is stored as 0x3FF8000000000000.
     */
    fun SharedPreferences.Editor.putDouble(key: String, double: Double) =
        putLong(key, java.lang.Double.doubleToRawLongBits(double))

    /**
     * The default is also passed as raw bits, so a missing key returns exactly the given default,
     * for example 0.0.
     */
    fun SharedPreferences.getDouble(key: String, default: Double) =
        java.lang.Double.longBitsToDouble(
            getLong(
                key,
                java.lang.Double.doubleToRawLongBits(default)
            )
        )


    fun segueToMessaging(truth_identifier: String, selected_message_identifier:String?, selected_searched_message_identifier:String?, account_identifier: String, otherPersonNameParam: String, o_a_i: String, withAnimation: Boolean, truth: Map<String, Any>) {
        // Leaving for a chat hides the unread-request dot. onStart shows it again if requests are
        // still unread.
        truthRequestUnreadDot?.setVisibility(View.GONE)
        // An explicit message identifier takes priority. Otherwise the searched message is used as
        // the scroll target.
        var selected_message= selected_message_identifier ?: selected_searched_message_identifier
        var isSegueBackwards = false
        // A segue counts as backwards only when a specific message is targeted without animation,
        // as in notification and goToTruth jumps.
        if (selected_message_identifier != null) {
            isSegueBackwards = !withAnimation
        }

        var otherPersonName = otherPersonNameParam

        // An empty noop falls back to o_a_i so the chat title is never blank.
        if (otherPersonName == "") {
            otherPersonName = o_a_i
        }

        val directions = MessageListFragmentDirections.actionMessageListFragmentToMessagingFragment(truth_identifier, selected_message, selected_searched_message_identifier,  account_identifier, otherPersonName, isSecondLayer, (truth["s_u"] as Map<String, Any>?).let {s_u ->
            if (s_u != null) {
                if (s_u["r"] is Boolean) {
                    !(s_u["r"] as Boolean)
                }
                else if (s_u["r"] is Long) {
                    (s_u["r"] as Long) == 0L
                }
                else {
                    false
                }
            }
            else {
                false
            }
        }, (truth["c"] as Map<String, Any>?).let {c ->
            if (c != null) {
                if (c["r"] is Boolean) {
                    if (c["r"] as Boolean == false) {
                        return@let (c["e"] as Number).toLong() > (System.currentTimeMillis() / 1000)
                    }
                    return@let false
                }
                else if (c["r"] is Long) {
                    if ((c["r"] as Long) == 0L) {
                        return@let (c["e"] as Number).toLong() > (System.currentTimeMillis() / 1000)
                    }
                    return@let false
                }

                return@let false

            }
            else {
                false
            }
        }, false, isSegueBackwards)

        if (!withAnimation) {
            NavOptions.Builder().build()
        }

        val view = fragmentManager!!.findFragmentById(R.id.nav_host_fragment)

        val mainNavController = NavHostFragment.findNavController(view!!)

        // Navigation happens only while the list is the current destination. The action is not
        // defined from other destinations, so a second tap during the transition is dropped
        // instead of failing.
        if (mainNavController.currentDestination?.id == R.id.messageListFragment) {
                    mainNavController.navigate(directions)
        }

    }

    override fun onStop() {
        super.onStop()

        // After the first stop, userDataChanged reloads only while the fragment is visible.
        // Otherwise the flag stays pending until onStart.
        firstLoaded=false

        // The second-layer references are dropped only when the activity itself is finishing. A
        // plain stop, such as opening a chat, keeps them registered.
        if ((activity as Activity).isFinishing) {
            RealTimeDatabaseSingleton.getInstance(activity as Activity).secondLayerMessageListFragment = null
            LoginSingleton.getInstance(activity as Activity).secondLayerMessageListFragment = null

            rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }

        hideKeyboard(activity as AppCompatActivity)

        // Pending segue requests do not survive a stop. A new request has to come through
        // goToTruth or the notification fields in LoginSingleton.
        this.selected_truth_identifier_to_segue = null
        this.selected_message_identifier_to_segue = null
        this.segue_automatically_to_selected_truth_identifier_from_notification = false
        this.segue_automatically_to_selected_truth_identifier = false

    }

    fun goToTruth (truth_identifier: String, message_identifier: String?) {

        val targetTruthIdentifier = if (LoginSingleton.getInstance(activity as AppCompatActivity).isAppPreviewing)  {
            appPreviewTruthIdentifier
        }
        else {
            truth_identifier
        }


        // "truth_request" is a special target that opens the send/request dialog instead of a
        // chat.
        if (targetTruthIdentifier == "truth_request") {
            // When the fragment is not shown to the user, the dialog is deferred through
            // open_truth_requests and opened by onStart.
            if (this.userVisibleHint) {
                this.showSendRequestTruthAlertController(false)

            } else {
                this.open_truth_requests = true
            }
        }
        else {
            if (this.isVisible) {
                // An identifier that is not in truthsArray is ignored while visible. When not
                // visible it is stored and retried in onStart.
                val truth = truthsArray.firstOrNull { it["truth_identifier"] as String == targetTruthIdentifier } ?: return
                this.segueToMessaging(targetTruthIdentifier, message_identifier, null, truth["account_identifier"] as String, truth["noop"] as String, truth["o_a_i"] as String, false, truth)
            }
            else {
                this.selected_truth_identifier_to_segue = targetTruthIdentifier
                this.selected_message_identifier_to_segue = message_identifier
                this.segue_automatically_to_selected_truth_identifier = true
            }
        }
    }
    override fun onPause() {
        super.onPause()

    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = activity.currentFocus
        // Nothing is hidden when no view has focus, because there is no window token to pass.
        currentFocusedView?.let {
            imm.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onStart() {
        super.onStart()
        // The toolbar listeners and the dot reference are set up once per fragment. They are bound
        // to the activity views, which outlive this fragment's stops.
        if (onStartCalledOnce == false) {
            if (isSecondLayer) {
                (activity as MainActivity).titleView.text=noop
                (activity as MainActivity).xBtn.setOnClickListener {
                    (activity as MainActivity).finish()
                }
            } else {
                (activity as MainActivity).extrasBtn.setOnClickListener {
                    truthRequestUnreadDot?.setVisibility(View.GONE)
                    val view = fragmentManager!!.findFragmentById(R.id.nav_host_fragment)
                    val mainNavController = NavHostFragment.findNavController(view!!)
                    if (mainNavController.currentDestination?.id == R.id.messageListFragment) {
                        mainNavController.navigate(MessageListFragmentDirections.actionMessageListFragmentToExtrasFragment())
                    }
                }
            }

            truthRequestUnreadDot = (activity as MainActivity).truthRequestUnreadDot

            if (isSecondLayer == false) {
                this.truthRequestUnreadDot?.setVisibility(if (this.hasUnreadTruthRequests) View.VISIBLE else View.GONE)
                if (this.hasUnreadTruthRequests) {
                    this.truthRequestUnreadDot?.background= ContextCompat.getDrawable(activity as AppCompatActivity, R.drawable.unread_truth_request_circle)
                }
            } else {
                this.truthRequestUnreadDot?.setVisibility(View.GONE)
            }

            this.onStartCalledOnce = true
        }


        // A reload that arrived while the fragment was hidden was held in userDataChanged and is
        // applied here.
        if (userDataChanged) {
            userDataChanged = false
            reloadTableViewData()

        }


        if (isSecondLayer == false) {
            this.truthRequestUnreadDot?.setVisibility(if (this.hasUnreadTruthRequests) View.VISIBLE else View.GONE)
            if (this.hasUnreadTruthRequests) {
                this.truthRequestUnreadDot?.background= ContextCompat.getDrawable(activity as AppCompatActivity, R.drawable.unread_truth_request_circle)
            }
        } else {
            this.truthRequestUnreadDot?.setVisibility(View.GONE)
        }



        // Pending requests are applied in order: a stored truth segue, then the truth request
        // dialog, then a segue from notification data. Only the first that applies runs.
        if (this.segue_automatically_to_selected_truth_identifier == true) {
            this.segue_automatically_to_selected_truth_identifier = false
            this.open_truth_requests = false
            val truth = truthsArray.firstOrNull { it["truth_identifier"] as String == this.selected_truth_identifier_to_segue }
            // If the truth is not loaded yet, the identifiers stay set so the notification path in
            // the userDataChanged setter can still segue once data arrives.
            if (truth != null) {
                segueToMessaging(this.selected_truth_identifier_to_segue!!, this.selected_message_identifier_to_segue, null, truth["account_identifier"] as String, truth["noop"] as String, truth["o_a_i"] as String, false, truth)
                this.selected_truth_identifier_to_segue = null
                this.selected_message_identifier_to_segue = null
                this.segue_automatically_to_selected_truth_identifier_from_notification = false
            }
        } else if (this.open_truth_requests == true) {
            this.segue_automatically_to_selected_truth_identifier = false
            this.open_truth_requests = false
            this.showSendRequestTruthAlertController(false)
        } else {
            val notification_segue_truth_identifier_local = LoginSingleton.getInstance(activity as Activity).notification_segue_truth_identifier

            if (notification_segue_truth_identifier_local != null)  {
                val notification_segue_message_identifier_local =  LoginSingleton.getInstance(activity as Activity).notification_segue_message_identifier!!
                val notificationTargetTruthIdentifier = if (LoginSingleton.getInstance(activity as AppCompatActivity).isAppPreviewing)  {
                    appPreviewTruthIdentifier
                }
                else {
                    notification_segue_truth_identifier_local
                }
                val truth = truthsArray.firstOrNull { it["truth_identifier"] as String == notificationTargetTruthIdentifier }
                if (truth != null) {
                    segueToMessaging(notificationTargetTruthIdentifier, notification_segue_message_identifier_local, null,truth["account_identifier"] as String, truth["noop"] as String, truth["o_a_i"] as String, false, truth)
                }
            }
        }
        // Notification identifiers are cleared on every start, whether or not a matching truth was
        // found, so a notification triggers at most one segue.
        LoginSingleton.getInstance(activity as Activity).notification_segue_truth_identifier = null
        LoginSingleton.getInstance(activity as Activity).notification_segue_message_identifier = null


        if(LoginSingleton.getInstance(activity as Activity).sendAPersonNoteToAccount != null) {
            LoginSingleton.getInstance(activity as Activity).sendAPersonNoteToAccount = null
        }
    }

    fun getIncomingBubbleDrawable(): Drawable {
        // The tinted bubble is built once per fragment and reused for every row.
        if (incomingBubbleDrawableLocal == null) {
            val bubble = ContextCompat.getDrawable(activity as AppCompatActivity, R.drawable.truth_bubble_circle_incoming)

            // mutate gives this copy its own state, so the tint does not change other users of the
            // same drawable resource.
            val bubbleDrawable = DrawableCompat.wrap(bubble!!).mutate()

            // All three states use the same light gray, so the bubble does not change colour when
            // pressed or selected.
            val tintStates = arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(-android.R.attr.state_pressed, -android.R.attr.state_selected))

            val tintColors = intArrayOf(
                ContextCompat.getColor(activity as AppCompatActivity, R.color.jsq_messageBubbleLightGrayColor),
                ContextCompat.getColor(activity as AppCompatActivity, R.color.jsq_messageBubbleLightGrayColor),
                ContextCompat.getColor(activity as AppCompatActivity, R.color.jsq_messageBubbleLightGrayColor))

            val tintList = ColorStateList(tintStates, tintColors)

            DrawableCompat.setTintList(bubbleDrawable, tintList)
            incomingBubbleDrawableLocal = bubbleDrawable
        }
        return incomingBubbleDrawableLocal!!
    }

    var userDataChanged = false
        set(value) {
            field = value
            // A change reloads right away only on first load or while visible. Otherwise the field
            // stays true and onStart performs the reload. After a reload the field is reset to
            // false.
            if ((firstLoaded || isVisible) &&  value) {
                reloadTableViewData()

                field = false

                if (segue_automatically_to_selected_truth_identifier_from_notification) {

                    val truth = truthsArray.firstOrNull { it["truth_identifier"] as String == selected_truth_identifier_to_segue } ?: return
                    // The notification path expects both a truth and a message identifier to be
                    // set. It returns early, keeping them pending, until the truth appears in the
                    // list.
                    segueToMessaging(selected_truth_identifier_to_segue!!, selected_message_identifier_to_segue!!, null, truth["account_identifier"] as String, truth["noop"] as String, truth["o_a_i"] as String, false, truth)
                    selected_truth_identifier_to_segue  = null
                    selected_message_identifier_to_segue  = null
                    segue_automatically_to_selected_truth_identifier_from_notification = false
                    segue_automatically_to_selected_truth_identifier = false
                    open_truth_requests = false
                }
            }
        }
    fun reloadTableViewData() {

        // The lists are refilled in place because the adapter holds these same instances.
        truthsArray.clear()
        truthsSearchArray.clear()
        totalNumberOfUnreadMessages = 0

        val truthsDictionary = RealTimeDatabaseSingleton.getInstance(activity as Activity).truthsDictionary

        if (isSecondLayer) {
            truthsDictionary.entries.forEach {entry ->
                val truth  = truthsDictionary[entry.key]!!
                // In the second layer, entries missing any required field, including u_c, are
                // skipped.
                if (truth["o_a_i"] == null || truth["r_c"] == null || truth["noop"] == null ||  truth["lrmoop"] == null ||  truth["n_e"] == null ||  truth["a_u"] == null || truth["u_c"] == null) {

                } else {
                    // Truths are kept if they are with the other account. When the receiver is
                    // also one of the user's accounts, a truth is also kept if either
                    // "="-separated part of its key equals that identifier with "." replaced by
                    // "^".
                    if (truth["o_a_i"] == this.other_account_identifier || (this.isReceiverAlsoOneOfYourAccounts && ((entry.key.split("="))[1] == this.other_account_identifier!!.replace(".","^") || (entry.key.split("="))[0] == this.other_account_identifier!!.replace(".","^")))) {

                        // The unread total adds u_c. It also adds one more for a pending s_u (r
                        // false or 0), or else for an open challenge (c.r false or 0 with c.e in
                        // the future). A truth adds at most one extra.
                        totalNumberOfUnreadMessages = totalNumberOfUnreadMessages + (truth["u_c"] as Number).toLong()

                        run check@{
                            val s_u = (truth["s_u"]) as MutableMap<String, Any>?
                            val c = (truth["c"]) as MutableMap<String, Any>?
                            if (s_u != null) {
                                if (s_u["r"] is Boolean) {
                                    if (s_u["r"] as Boolean == false) {
                                        totalNumberOfUnreadMessages = totalNumberOfUnreadMessages + 1
                                        return@check
                                    }
                                } else if (s_u["r"] is Long) {
                                    if (s_u["r"] == 0L) {
                                        totalNumberOfUnreadMessages = totalNumberOfUnreadMessages + 1
                                        return@check//counted
                                    }
                                }
                            }
                            if (c != null) {
                                if (c["r"] is Boolean) {
                                    if (c["r"] as Boolean == true) {
                                        return@check
                                    }
                                } else if (c["r"] is Long) {
                                    if (c["r"] != 0L) {
                                        return@check
                                    }
                                } else {
                                    return@check
                                }
                                if ((c["e"] as Number).toLong() > (System.currentTimeMillis() / 1000)) {
                                    totalNumberOfUnreadMessages = totalNumberOfUnreadMessages + 1
                                }

                            }
                        }

                        truthsArray.add(truth)

                        if (this.searchBar.text?.count()?.let { it > 0 } == true) {

                            val exact_name = (if (truth["noop"] != null && (truth["noop"] as String).count() > 0) {
                                truth["noop"] as String
                            } else {
                                truth["o_a_i"] as String
                            }).lowercase(Locale.getDefault())


                            if (exact_name.contains(this.searchBar.text.toString().lowercase(Locale.getDefault()))) {
                                this.truthsSearchArray.add(truth)
                            }
                        }

                    }
                }
            }
            // Newest activity first: the key is the larger of tw and s_u.s, and ties are broken by
            // c.e, later first.
            this.truthsSearchArray.sortWith(compareByDescending<MutableMap<String, Any>> { truth ->
                var x = 0.0
                if (truth["tw"] != null) {
                    x = maxOf(x, (truth["tw"] as Number).toDouble())
                }
                if (truth["s_u"] != null) {
                    (truth["s_u"] as MutableMap<String, Any>).let { s_u ->
                        if (s_u.get("s") != null) {
                            x = maxOf(x, (s_u.get("s") as Number).toDouble())
                        }
                    }
                }
                x
            }.thenByDescending { truth ->
                (truth["c"] as Map<String, Any>?)?.get("e")?.let { (it as Number).toDouble() }
            })
            this.truthsArray.sortWith(compareByDescending<MutableMap<String, Any>> { truth ->
                var x = 0.0
                if (truth["tw"] != null) {
                    x = maxOf(x, (truth["tw"] as Number).toDouble())
                }
                if (truth["s_u"] != null) {
                    (truth["s_u"] as MutableMap<String, Any>).let { s_u ->
                        if (s_u.get("s") != null) {
                            x = maxOf(x, (s_u.get("s") as Number).toDouble())
                        }
                    }
                }
                x
            }.thenByDescending { truth ->
                (truth["c"] as Map<String, Any>?)?.get("e")?.let { (it as Number).toDouble() }
            })

            this.noDataPlaceholderLabel.isVisible = truthsArray.count() == 0

        } else {


            truthsDictionary.entries.forEach {entry ->
                val truth  = truthsDictionary[entry.key]!!.toMutableMap() // the row's copy: a tap zeroes its u_c, not the one MessagingFragment marks read
                // In the first layer u_c is not among the required fields. An entry with no u_c is
                // skipped separately below.
                if (truth["o_a_i"] == null || truth["r_c"] == null || truth["noop"] == null ||  truth["lrmoop"] == null ||  truth["n_e"] == null || truth["a_u"] == null) {

                } else {
                    if (truth["u_c"] == null) {
                        // return@forEach skips only this entry; the rest of the dictionary is
                        // still processed.
                        return@forEach
                    }
                    totalNumberOfUnreadMessages = totalNumberOfUnreadMessages + (truth["u_c"] as Number).toLong()
                    run check@{
                        val s_u = (truth["s_u"]) as MutableMap<String, Any>?
                        val c = (truth["c"]) as MutableMap<String, Any>?
                        if (s_u != null) {
                            if (s_u["r"] is Boolean) {
                                if (s_u["r"] as Boolean == false) {
                                    totalNumberOfUnreadMessages = totalNumberOfUnreadMessages + 1
                                    return@check
                                }
                            }
                            else if (s_u["r"] is Long) {
                                if (s_u["r"] == 0L) {
                                    totalNumberOfUnreadMessages = totalNumberOfUnreadMessages + 1
                                    return@check//counted
                                }
                            }
                        }
                        if (c != null) {
                            if (c["r"] is Boolean) {
                                if (c["r"] as Boolean == true) {
                                    return@check
                                }
                            }
                            else if (c["r"] is Long) {
                                if (c["r"] != 0L) {
                                    return@check
                                }
                            }
                            else {
                                return@check
                            }
                            if ((c["e"] as Number).toLong() > (System.currentTimeMillis() /1000)) {
                                totalNumberOfUnreadMessages = totalNumberOfUnreadMessages + 1
                            }

                        }
                    }
                    truthsArray.add(truth)

                    if (this.searchBar.text?.count()?.let { it > 0 } == true) {

                        val exact_name = (if (truth["noop"] != null && (truth["noop"] as String).count() > 0) {
                            truth["noop"] as String
                        } else {
                            truth["o_a_i"] as String
                        }).lowercase(Locale.getDefault())


                        if (exact_name.contains(this.searchBar.text.toString().lowercase(Locale.getDefault()))) {
                            this.truthsSearchArray.add(truth)
                        }
                    }

                }
            }

            // Latest activity first: last message time, snooze time and the day of the challenge end
            val comparator = Comparator<MutableMap<String, Any>> { a, b ->
                var a_x = 0.0
                if (a["tw"] != null) {
                    a_x = (a["tw"] as Number).toDouble()
                }
                if (a["c"] != null) {
                    (a["c"] as Map<String, Any>).let { c ->
                        if (c.get("e") != null) {
                            val calendar = Calendar.getInstance()
                            // c.e is in epoch seconds, hence the ×1000 for Date.
                            calendar.time = Date((c["e"] as Number).toDouble().toLong() * 1000L)
                            // Before flooring to midnight, an end before 03:00 local time is moved
                            // to the previous day. Example: 02:30 on the 10th sorts as 00:00 on
                            // the 9th, while 10:00 on the 10th sorts as 00:00 on the 10th.
                            if (calendar.get(Calendar.HOUR_OF_DAY) < 3) {
                                calendar.add(Calendar.DATE, -1)
                            }
                            calendar[Calendar.HOUR_OF_DAY] = 0
                            calendar[Calendar.MINUTE] = 0
                            calendar[Calendar.SECOND] = 0
                            a_x = maxOf(a_x, calendar.timeInMillis / 1000.0)
                        }
                    }
                }
                if (a["s_u"] != null) {
                    (a["s_u"] as Map<String, Any>).let { s_u ->
                        if (s_u.get("s") != null) {
                            a_x = maxOf(a_x, (s_u.get("s") as Number).toDouble())
                        }
                    }
                }

                var b_x = 0.0
                if (b["tw"] != null) {
                    b_x = (b["tw"] as Number).toDouble()
                }
                if (b["c"] != null) {
                    (b["c"] as Map<String, Any>).let { c ->
                        if (c.get("e") != null) {
                            val calendar = Calendar.getInstance()
                            calendar.time = Date((c["e"] as Number).toDouble().toLong() * 1000L)
                            if (calendar.get(Calendar.HOUR_OF_DAY) < 3) {
                                calendar.add(Calendar.DATE, -1)
                            }
                            calendar[Calendar.HOUR_OF_DAY] = 0
                            calendar[Calendar.MINUTE] = 0
                            calendar[Calendar.SECOND] = 0
                            b_x = maxOf(b_x, calendar.timeInMillis / 1000.0)
                        }
                    }
                }
                if (b["s_u"] != null) {
                    (b["s_u"] as Map<String, Any>).let { s_u ->
                        if (s_u.get("s") != null) {
                            b_x = maxOf(b_x, (s_u.get("s") as Number).toDouble())
                        }
                    }
                }
                // Larger activity values sort first. Equal values return 0, so the stable sort
                // keeps dictionary order.
                if (a_x > b_x) -1
                else if ( a_x < b_x ) 1
                else 0
            }

            this.truthsSearchArray.sortWith(comparator)
            this.truthsArray.sortWith(comparator)

            this.noDataPlaceholderLabel.isVisible = truthsArray.count() == 0
        }


        this.updateTitle()
        this.viewAdapter.notifyDataSetChanged()


    }
    fun newBtnPressed() {
        this.showSendRequestTruthAlertController(false)
    }
    /**
     * Exactly one of phoneNumber and emailAddress is expected. A phone number takes priority, and
     * with both null the !! on emailAddress throws.
     */
    fun startNewPlainChatWithPhoneNumber(phoneNumber: String?, emailAddress: String?) {
        (activity as Activity).window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // Prepare progress dialog
        val creatingText = SpannableString("Creating. . .")
        creatingText.setSpan(AbsoluteSizeSpan(17, true), 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        creatingText.setSpan(StyleSpan(BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        creatingText.setSpan(ForegroundColorSpan(Color.BLACK), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        var progressDialog = ProgressDialog.show(activity as Activity, "", creatingText, true)

        // Send truth
        var isPhoneNumber = false
        var receiverIdentifier: String
        if (phoneNumber != null) {
            receiverIdentifier = phoneNumber
            isPhoneNumber = true
        } else {
            receiverIdentifier = emailAddress!!
        }
        val data = mutableMapOf(
            "receipient_account_identifier" to receiverIdentifier,
            "sender_account_identifier" to LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!.get("favorite_account_identifier")!!,
            "rating" to -1,
            "justifications" to "",
            "get_notified_once_read_feature_on" to false,
            "attachments_fully_unlocked" to false,
            "isPlatonic" to true,
            "isPlainChat" to true,
            "seconds_from_utc" to TimeZone.getDefault().getOffset(Date().time) / 1000,
            "haveMonthlySubscription" to InAppPurchaseObject.getInstance(activity as Activity).hasMonthlySubscription
        )
        var selfSending = false
        // Sending to one of the user's own account identifiers marks the request as selfSending.
        // This is also logged in analytics.
        LoginSingleton.getInstance(activity as AppCompatActivity).userDocSnapshot!!.data!!.get("account_identifiers").let {
            for (id in it as List<String>) {
                if (receiverIdentifier == id) {
                    data["selfSending"] = true
                    selfSending = true
                    break
                }
            }
        }
        SendMessageSingleton.getInstance(activity as Activity).functions.getHttpsCallable("sendTruth")
            .call(data)
            .continueWith { task ->
                (activity as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // On success the progress dialog switches to a check mark and "Success". It is
                // dismissed 2 seconds later so that state stays visible.
                if (task.isSuccessful()) {
                    val successText = SpannableString("Success")
                    successText.setSpan(
                        AbsoluteSizeSpan(17, true),
                        0,
                        7,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    successText.setSpan(StyleSpan(BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    successText.setSpan(
                        ForegroundColorSpan(Color.BLACK),
                        0,
                        7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    progressDialog.setMessage(successText)
                    val drawable =
                        ContextCompat.getDrawable(activity as Activity, R.drawable.ic_checkpx)!!
                    // The check mark is sized at 50.9dp square. Example: at density 3 this is
                    // round(152.7) = 153px.
                    drawable.setBounds(
                        Rect(
                            0,
                            0,
                            (50.9f * resources.displayMetrics.density).roundToInt(),
                            (50.9f * resources.displayMetrics.density).roundToInt()
                        )
                    )
                    progressDialog.setIndeterminateDrawable(drawable)
                    val result =
                        if (task.getException() == null) task.getResult()!!
                            .getData() as Map<String, Any> else null
                    // A successful result is expected to be a map containing truth_identifier,
                    // receiverHadAccount and receiverWasActive.
                    val truthIdentifier = result!!["truth_identifier"] as String

                    var truthAlreadyExisting = false
                    this.truthsArray.forEachIndexed { index, truthLocal ->
                        if (truthIdentifier == truthLocal["truth_identifier"] as String) {
                            truthAlreadyExisting = true
                            return@forEachIndexed
                        }
                    }

                    val receiverHadAccount = result["receiverHadAccount"] as Boolean
                    val receiverWasActive = result["receiverWasActive"] as Boolean
                    // If the conversation already exists, the receiver's status is handed to
                    // LoginSingleton and the user is taken straight to it.
                    if (truthAlreadyExisting) {
                        LoginSingleton.getInstance(activity as Activity).newTruthOtherPersonStatus.clear()
                        LoginSingleton.getInstance(activity as Activity).newTruthOtherPersonStatus.add(receiverHadAccount)
                        LoginSingleton.getInstance(activity as Activity).newTruthOtherPersonStatus.add(receiverWasActive)
                        goToTruth(truthIdentifier, null)
                    } else  if (!receiverWasActive) {
                        val isEmail = Patterns.EMAIL_ADDRESS.matcher(receiverIdentifier).matches()
                        // Start alert controller
                        val message = "but the other person " + if (receiverHadAccount)
                            "logged off and would not receive this notification. Notify via " + (if (isEmail) "Email" else "text message") + "."
                        else
                            "does not have account with us yet. Send an invite via " + (if (isEmail) "Email" else "text message") + "."

                        val builderWindow: AlertDialog.Builder = AlertDialog.Builder(activity as Activity)
                        builderWindow.setTitle("The new conversation is created,")
                        builderWindow.setMessage(message)
                        builderWindow.setNegativeButton(
                            "Cancel",
                            DialogInterface.OnClickListener { dialog, which ->
                            })
                        builderWindow.setPositiveButton((if (receiverHadAccount) "Notify" else "Invite"),
                            DialogInterface.OnClickListener { dialog, which ->

                                if (isEmail) {
                                    val intent = Intent(Intent.ACTION_SENDTO)
                                    intent.setType("message/rfc822")
                                    intent.putExtra(
                                        Intent.EXTRA_EMAIL,
                                        arrayOf(receiverIdentifier)
                                    )
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "")
                                    intent.setData(Uri.parse("mailto:"))
                                    intent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        "Let's chat in Kind Words app: kindwords.example!"
                                    )
                                    // If no mail or SMS app is installed, the tap does nothing.
                                    try {
                                        startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                } else {
                                    val sendIntent = Intent(
                                        Intent.ACTION_SENDTO,
                                        Uri.parse("smsto:$receiverIdentifier")
                                    )
                                    sendIntent.putExtra(
                                        "sms_body",
                                        "Let's chat in Kind Words app: kindwords.example!"
                                    )
                                    try {
                                        startActivity(sendIntent)
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                            })

                        var alertWindow: AlertDialog = builderWindow.create()
                        alertWindow .setCancelable(false)
                        alertWindow.setCanceledOnTouchOutside(false)
                        alertWindow.show()
                        alertWindow.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(ContextCompat.getColor(activity as Activity, R.color.tintColor))
                        alertWindow.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(activity as Activity, R.color.tintColor))
                    }

                    val bundle = Bundle()
                    bundle.putBoolean("sentToSelf", selfSending)
                    bundle.putString("method", if (isPhoneNumber) "phone number" else "Email")

                    FirebaseAnalytics.getInstance(activity as Activity).logEvent("started_new_conversation", bundle)

                    Handler().postDelayed(
                        { progressDialog.dismiss() },
                        2000L
                    )

                } else {
                    progressDialog.dismiss()

                    val e = task.getException()
                    // Function errors show the server's details text. Other errors show the
                    // exception text. Either way, "No internet connection." takes priority when
                    // offline.
                    if (e is FirebaseFunctionsException) {
                        val code = e.code
                        val details = e.details as String?

                        if (!InternetStatus.isConnected(activity as Activity)){
                            showErrorMessage("No internet connection.",null, activity as Activity)
                        } else {
                            showErrorMessage(details ?: "",null, activity as Activity)
                        }
                    } else {
                        if (!InternetStatus.isConnected(activity as Activity)){
                            showErrorMessage("No internet connection.",null, activity as Activity)
                        } else {
                            showErrorMessage(e.toString(),null, activity as Activity)
                        }
                    }

                }
            }
    }
    fun showSendRequestTruthAlertController(showAll: Boolean) {

        // showingNewPage stops this dialog from opening twice. Every path that closes it without
        // moving on must reset the flag.
        if (this.showingNewPage) {
            return
        }
        this.showingNewPage = true


        val truthRequests : MutableMap<String, MutableMap<String, Any>> = (LoginSingleton.getInstance(activity as Activity).userDocSnapshot!!.data!!["truthRequests"] as MutableMap<String, MutableMap<String, Any>>)
        val truthRequestsArray : MutableList<MutableMap<String, Any>>  = mutableListOf()


        // Requests are keyed by sender identifier. The key is copied into each entry so it
        // survives the sort into a list.
        truthRequests.forEach { (key, truthRequestObject) -> // to include sender identifier which is the key
            val truthRequestObjectWithKey = truthRequestObject.toMutableMap()
            truthRequestObjectWithKey["sender_identifierWithoutDot"] = key
            truthRequestsArray.add(truthRequestObjectWithKey)
        }

        if (truthRequestsArray.size > 1) {
            // Newest request first. The time value must be stored as a Double, or this cast fails.
            truthRequestsArray.sortWith(compareByDescending { it: MutableMap<String, Any> -> it["time"] as Double } )
        }

        val options : MutableList<String> = mutableListOf("Send Truth to a Phone Number", "Send Truth to an Email Address", "Request Truth to a Phone Number", "Request Truth to an Email Address")
        val count = if(showAll) {
            truthRequestsArray.count()
        }
        else {
            // Only the 8 newest requests are listed unless showAll is set.
            minOf(8, truthRequestsArray.count())
        }
            // Every unread request that gets listed is marked read in one batched update once the
            // dialog is shown. Each entry uses a dotted field path such as
            // truthRequests.<sender>.has_read.
            var updates_truth_request_has_read = mutableMapOf<String, Any>()
            for (i in 0..(count - 1)) {
                val senderName = truthRequestsArray[i]["sender_name"] as String
                val senderIdentifier = truthRequestsArray[i]["sender_identifierWithoutDot"] as String

                val hasRead =  truthRequestsArray[i]["has_read"] as Boolean
                val entryText = (if (hasRead) {
                    "Send Requested Truth to "
                } else {
                    "\u25cf Send Requested Truth to "
                }) + senderName
                if (hasRead == false) {
                    updates_truth_request_has_read = updates_truth_request_has_read.also { it ->
                        it["truthRequests.${senderIdentifier}.has_read"] = true
                    }
                }
                options.add(entryText)
            }
            if (!showAll) {
                // "Show All Requests" is added when there are 8 or more requests, even exactly 8,
                // at index 4 + 8 = 12.
                if (truthRequestsArray.count() >= 8) {
                    options.add("Show All Requests")
                }
            }
            val activity = (activity as Activity)
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        val titleView = TextView(activity)
        titleView.setTextColor(Color.BLACK)
        val titleText = SpannableString("Send or Request Truth\n")
        titleText.setSpan(AbsoluteSizeSpan(16, true), 0, titleText.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        titleText.setSpan(StyleSpan(NORMAL), 0, titleText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // "Send or Request Truth" is 21 characters, so 0–21 is the title and 21–22 is the trailing
        // newline. Setting the newline at 9sp keeps the blank line under the title small.
        titleText.setSpan(AbsoluteSizeSpan(9, true), 21, 22, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        titleText.setSpan(AbsoluteSizeSpan(18, true), 0, 21, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        titleText.setSpan(
             TypefaceSpan("sans-serif-medium"),
             0,
             21,
             Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
            titleView.setText(titleText)

            titleView.setPadding(
                pxFromDp(activity, 24f).toInt(),
                pxFromDp(activity, 18.5f).toInt(),
                pxFromDp(activity, 24f).toInt(),
                pxFromDp(activity, 6f).toInt()
            )

            titleView.setSingleLine(false)

            builder.setCustomTitle(titleView)

            builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                this.showingNewPage = false
            })
            builder.setItems(
                options.toTypedArray(),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, i: Int) {
                        // Indices 0–3 are the four fixed options. Higher indices are requests,
                        // except 12 in the short list, which is "Show All Requests".
                        if (i == 0) {
                            LoginSingleton.getInstance(activity).getAPhoneNumberWithAlertTitle(
                                "Enter the phone number and create Truth in the next page.",
                                null,
                                "Next",
                                false,
                                false,
                                activity
                            ) { finished, finalPhoneNumber ->
                                this@MessageListFragment.showingNewPage = false
                                if (finished) startActivity(Intent(activity, TruthActivity::class.java).putExtra("receiver_identifier", finalPhoneNumber).putExtra("isSending", true))
                            }
                        } else if (i == 1) {
                            LoginSingleton.getInstance(activity).getAnEmailWithAlertTitle(
                                "Enter the Email Address and create Truth in the next page.",
                                "Please double check the Email so that the Truth would not go to a wrong recipient!",
                                "Next",
                                activity
                            ) { finished, finalEmail ->
                                this@MessageListFragment.showingNewPage = false
                                if (finished) startActivity(Intent(activity, TruthActivity::class.java).putExtra("receiver_identifier", finalEmail).putExtra("isSending", true))
                            }
                        } else if (i == 2) {
                            LoginSingleton.getInstance(activity).getAPhoneNumberWithAlertTitle(
                                "Enter the phone number, and SMS will be sent this address.",
                                null,
                                "Request",
                                false,
                                false,
                                activity,
                                SendRequestTruthPhoneListener(this@MessageListFragment, activity)
                            )
                        } else if (i == 3) {
                            LoginSingleton.getInstance(activity).getAnEmailWithAlertTitle(
                                "Enter the Email address, and an Email will be sent to this address.",
                                "Please double check the Email so that a Truth request would not go to a wrong recipient!",
                                "Request",
                                activity,
                                SendRequestTruthEmailListener(this@MessageListFragment, activity)
                            )
                        } else if ((showAll == false) && (i == 12)) {
                            this@MessageListFragment.showingNewPage = false
                            this@MessageListFragment.showSendRequestTruthAlertController(true)
                        } else {
                            this@MessageListFragment.showingNewPage = false
                            // Request rows start after the four fixed options. Example: index 5 is
                            // truthRequestsArray[1].
                            val truthRequestIndex = i - 4
                            val receiverAccountIdentifier = truthRequestsArray[truthRequestIndex]["sender_account_identifier"] as String
                            val senderWithoutDot = truthRequestsArray[truthRequestIndex]["sender_identifierWithoutDot"] as String

                            val intent = Intent(activity, TruthActivity::class.java)
                            intent.putExtra("receiver_identifier",receiverAccountIdentifier)
                            intent.putExtra("truth_request_sender_identifier",senderWithoutDot)
                            intent.putExtra("isSending",true)
                            startActivity(intent)
                        }
                    }

                })
            val alertWindow: AlertDialog = builder.create()
            alertWindow.setCancelable(false)
            alertWindow.setCanceledOnTouchOutside(false)
            alertWindow.show()

            val cancelButton = alertWindow.getButton(DialogInterface.BUTTON_NEGATIVE)
            cancelButton.setTextColor(ContextCompat.getColor(activity, R.color.tintColor))

            // No write is made when every listed request was already read.
            if (updates_truth_request_has_read.count() > 0) {
                LoginSingleton.getInstance(activity).userRef!!.update(updates_truth_request_has_read)
            }
    }
    fun checkForNewTruthRequests() {
        // A missing truthRequests map counts as no requests, so the dot stays hidden.
        val isThereUnreadRequest = (LoginSingleton.getInstance(activity as Activity).userDocSnapshot?.data?.get("truthRequests") as MutableMap<String, MutableMap<String, Any>>? ?: mutableMapOf()).let{truthRequests ->
            var status = false
            for (truthRequest in truthRequests) {
                if ((truthRequest.value)["has_read"] == false) {
                    status = true
                    break
                }
            }
            status
        }

        this.hasUnreadTruthRequests = isThereUnreadRequest

    }
    fun updateTitle () {
        // Only the visible fragment writes the shared toolbar title, so a hidden layer cannot
        // overwrite it.
        if (!this.isVisible) {
            return
        }
        if (this.isSecondLayer == false) {
            // Search text overrides the unread count in the title. Example: 3 unread shows
            // "Messages (3)".
            if ((this.searchBar.text?.length?: 0) > 0){
                (activity as MainActivity).titleView.text="Searching. . ."
            }
            else if (this.totalNumberOfUnreadMessages > 0) {

                (activity as MainActivity).titleView.text = "Messages" + " (" + this.totalNumberOfUnreadMessages + ")"
            }
            else {
                (activity as MainActivity).titleView.text="Messages"
            }
        } else {
            if ((this.searchBar.text?.length?: 0) > 0){
                (activity as MainActivity).titleView.text="Searching. . ."
            }
            else {
                (activity as MainActivity).titleView.text = noop
            }
        }

    }

    fun showErrorMessage(messageString: String, cancelBtnText: String?, activity: Activity) {

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Error")
        builder.setMessage(messageString)
        val cancelBtnText2 = cancelBtnText ?: "OK"
        builder.setNegativeButton(cancelBtnText2, { dialog, which ->

        })

        val alertWindow = builder.create()
        alertWindow.setCancelable(false)
        alertWindow.setCanceledOnTouchOutside(false)
        alertWindow.show()

        alertWindow.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.tintColor))

    }

    fun showSetNameAlertController() {
        // Records that the set-name dialog is showing. The flag is reset through the listener
        // passed to LoginSingleton.
        this.showingSetNameAlertDialog = true
        LoginSingleton.getInstance(activity as Activity).updateUserNameWithActivity(activity as Activity, true, ShowSetNameAlertListener(this))
    }
}
