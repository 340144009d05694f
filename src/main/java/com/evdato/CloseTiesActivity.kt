package com.evdato

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.evdato.chatkit.ScrollBarLinearLayoutManager
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

class CloseTiesActivity : AppCompatActivity() {

    var activityFinishedCompletionHandler : (() -> Unit) ? = null

    var nav_toolbar: Toolbar? = null
    var titleView: AppCompatTextView? = null
    // accounts whose latest update was unread when first listed: they keep their dot while the screen is open
    val previouslyUnread: MutableMap<String, Boolean> = mutableMapOf()
    var dpToPxDensity = 0f
    var viewAdapter: CloseTiesAdapter? = null
    var viewManager: ScrollBarLinearLayoutManager? = null
    lateinit var recyclerView: RecyclerView
    var rootView: ConstraintLayout? = null
    var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var globalListenerCalled = false
    var recyclerViewAmountScrolled = 0
    val closeTies: MutableList<MutableMap<String, Any?>> = mutableListOf()
    // row index -> true while that row's update is unread and not yet scrolled into view
    val unreadCloseTieUpdateIndexMap: MutableMap<Int, Boolean> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_close_ties)

        nav_toolbar = findViewById<Toolbar>(R.id.nav_toolbar)
        titleView = findViewById<AppCompatTextView>(R.id.nav_title)
        titleView!!.text = "Close Ties"

        previouslyUnread.clear()

        initializeUsers()

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        nav_toolbar!!.navigationIcon = resources.getDrawable(R.drawable.ic_close_24px_orange)
        nav_toolbar!!.setNavigationOnClickListener {
            finish()
        }

        dpToPxDensity = getResources().getDisplayMetrics().density

        // The adapter receives the same closeTies list, so later rebuilds appear after
        // notifyDataSetChanged.
        viewAdapter = CloseTiesAdapter(closeTies, ArrayList(), ArrayList(), dpToPxDensity, displayMetrics.widthPixels, WeakReference<AppCompatActivity>(this))
        viewManager = ScrollBarLinearLayoutManager(this,
            viewAdapter!!.cellHeightsAtPosition,
            viewAdapter!!.culmulativeCellHeightsAtPosition)

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {

            setHasFixedSize(true)

            layoutManager = viewManager

            adapter = viewAdapter

        }

        rootView = findViewById<ConstraintLayout>(R.id.rootView)

        globalLayoutListener =
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed on the first call so heights are computed once. The flag then
                    // enables the visibility checks.
                    rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
                    globalListenerCalled = true
                    (recyclerView.layoutManager as ScrollBarLinearLayoutManager).recyclerViewFrameHeight = recyclerView.height
                    viewAdapter!!.calculateHeightAtEveryPositionOnce()
                    markVisibleStatusUpdatesReadIfNeeded()
                }
            }

        rootView!!.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        recyclerViewAmountScrolled = 0
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The running sum of dy is the content offset from the top, which the visibility
                // check compares with cumulative heights.
                recyclerViewAmountScrolled += dy
                markVisibleStatusUpdatesReadIfNeeded()
            }
        })

        onItemClick(recyclerView) { _, _, _ -> }

        // The singleton holds this activity until onDestroy clears it.
        RealTimeDatabaseSingleton.getInstance(this).closeTiesActivity = this

    }

    fun initializeUsers() {
        var accountsMap = mutableMapOf<String, MutableMap<String, Any?>>()
        RealTimeDatabaseSingleton.getInstance(this).truthsDictionary.forEach { (key, _) ->
            val truth = RealTimeDatabaseSingleton.getInstance(this).truthsDictionary[key] as Map<String, Any?>
            var closeTiesEnabled = false
            if (truth["c_t"] != null) {
                if ((truth["c_t"] as Map<String, Any?>)["b"] != null) {
                    if ((truth["c_t"] as Map<String, Any?>)["b"] as Boolean == true) {
                        closeTiesEnabled = true
                    }
                }
            }
            if (closeTiesEnabled == true) {
                if (accountsMap[truth["o_a_i"] as String] == null) {
                    accountsMap[truth["o_a_i"] as String] = mutableMapOf<String, Any?>(
                            "account" to (truth["o_a_i"] as String),
                            "name" to (truth["noop"] as String),
                            "yourAccount" to (truth["account_identifier"] as String),
                            "truth_identifier" to key
                    )
                }
                if (truth["s_u"] != null) {
                    val singleAccountMap = accountsMap[truth["o_a_i"] as String]!!
                    val latestUpdate = truth["s_u"] as Map<String, Any?>
                    // Several truths can share one o_a_i and collapse into one row. An update
                    // replaces the row's fields when the row has no "s" yet, or when this update's
                    // "s" is at least the stored one, so on equal times the later truth wins.
                    if ((singleAccountMap["s"] == null) || (latestUpdate["s"] != null) && ((latestUpdate["s"] as Number).toDouble() >= singleAccountMap["s"] as Double)) {
                        if (latestUpdate["t"] != null) {
                            singleAccountMap["t"] = latestUpdate["t"] as String
                        }
                        if (latestUpdate["us"] != null) {
                            singleAccountMap["us"] = latestUpdate["us"] as List<String>
                        }
                        if (latestUpdate["r"] is Boolean) {
                            // Once an account was seen unread, its row keeps r = false on every
                            // rebuild, so the dot stays while this screen is open even after the
                            // read flag is written back.
                            if (previouslyUnread[truth["o_a_i"] as String] != null) {
                                singleAccountMap["r"] = false
                            } else {
                                singleAccountMap["r"] = latestUpdate["r"] as Boolean != false
                                if (latestUpdate["r"] as Boolean == false) {
                                    previouslyUnread[truth["o_a_i"] as String] = true
                                }
                            }
                        } else if (latestUpdate["r"] is Long) {
                            if (previouslyUnread[truth["o_a_i"] as String] != null) {
                                singleAccountMap["r"] = false
                            } else {
                                singleAccountMap["r"] =
                                    latestUpdate["r"] as Long != (0).toLong()
                                if (latestUpdate["r"] as Long == (0).toLong()) {
                                    previouslyUnread[truth["o_a_i"] as String] = true
                                }
                            }
                        }
                        if (latestUpdate["s"] != null) {
                            singleAccountMap["s"] = (latestUpdate["s"] as Number).toDouble()
                        }
                        singleAccountMap["truth_identifier"] = truth["truth_identifier"] as String
                        accountsMap[truth["o_a_i"] as String] = singleAccountMap

                    }
                }
            }
        }

        closeTies.clear()

        accountsMap.forEach { (_, singleAccountMap) ->
            closeTies.add(singleAccountMap)
        }
        // Newest first by "s", where a missing "s" counts as 0.0 and sorts last. Equal times fall
        // back to name in ascending order.
        closeTies.sortWith( Comparator<MutableMap<String, Any?>> { a, b ->
            if (((a["s"] ?: 0.0) as Double) > ((b["s"] ?: 0.0) as Double)) {
                -1
            } else if (((a["s"] ?: 0.0) as Double) < ((b["s"] ?: 0.0) as Double)) {
                1
            } else {
                (a["name"] as String).compareTo(b["name"] as String)
            }
        })

        // Keys are positions in the sorted list, so this must be rebuilt after every sort.
        unreadCloseTieUpdateIndexMap.clear()
        for (i in 0 until closeTies.count()) {
            if ((closeTies[i]["r"] != null) && (closeTies[i]["r"] == false)) {
                unreadCloseTieUpdateIndexMap[i] = true
            }
        }
    }

    /**
     * previouslyUnread is not cleared here, so rows first listed as unread keep their dot across
     * reloads.
     */
    fun reloadEverything() {
        initializeUsers()
        viewAdapter!!.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        RealTimeDatabaseSingleton.getInstance(this).closeTiesActivity = null
        activityFinishedCompletionHandler?.invoke()

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Rows on screen when the activity stops are marked read before it leaves.
        markVisibleStatusUpdatesReadIfNeeded()
        if (isFinishing) {
            // Covers the case where the layout listener never fired and so never removed itself.
            rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    fun markVisibleStatusUpdatesReadIfNeeded() {

        // Cell heights and frame height are only known after the first layout pass.
        if (globalListenerCalled == false) {
            return
        }

        // Copied to a set because matching entries are removed inside the loop.
        unreadCloseTieUpdateIndexMap.keys.toSet().forEach {

            val index = it.toInt()

            if (index >= viewAdapter!!.culmulativeCellHeightsAtPosition.count()) {
                return@forEach
            }

            // topInset is the row's bottom edge minus 51.5dp, and bottomInset is the row's top
            // edge. A row counts as seen when its top is not above the scroll offset and its
            // bottom, less 51.5dp, is within the frame. For example, at density 2 with a 200px
            // cell ending at 600, the top is 400 and the inset is 600 - 103 = 497. With scroll 0
            // and frame 500, the row is marked.
            val topInset = (viewAdapter!!.culmulativeCellHeightsAtPosition[index]).toInt() - (dpToPxDensity * 51.5f).roundToInt()
            val bottomInset = (viewAdapter!!.culmulativeCellHeightsAtPosition[index]).toInt() - (viewAdapter!!.cellHeightsAtPosition[index]).toInt()

            if (topInset <= (recyclerViewAmountScrolled + (recyclerView.layoutManager as ScrollBarLinearLayoutManager).recyclerViewFrameHeight) && bottomInset >= recyclerViewAmountScrolled) {

                unreadCloseTieUpdateIndexMap.remove(index)
                markStatusUpdateAsReadIfNeeded(index)

            }

        }

    }

    /**
     * The unread state is read from truthsDictionary, not from the row, because the row's r may be
     * held false by previouslyUnread.
     */
    fun markStatusUpdateAsReadIfNeeded(index: Int) {

        val accountMap = closeTies[index]

        val truthId = accountMap["truth_identifier"] as String
        val singleTruth = RealTimeDatabaseSingleton.getInstance(this).truthsDictionary[truthId] as Map<String, Any?>
        var statusUpdateDictionary : Map<String, Any?>? = null
        if ( singleTruth["s_u"] != null ) {
            statusUpdateDictionary = singleTruth["s_u"] as Map<String, Any?>
        }

        var isUnread = false

        if ( statusUpdateDictionary == null ) {

        } else if ( statusUpdateDictionary["r"] is Boolean ) {

            if ( statusUpdateDictionary["r"] as Boolean == false ) {
                isUnread = true
            }

        } else if ( statusUpdateDictionary["r"] is Long ) {

            if (  (statusUpdateDictionary["r"] as Long) == 0.toLong() ) {
                isUnread = true
            }

        }

        if (isUnread == false) {
            return
        }

        val currentUserAccounts = LoginSingleton.getInstance(this).userDocSnapshot!!.data!!["account_identifiers"] as List<String>

        var accountsInclude = false
        currentUserAccounts.forEach {
            if ( accountMap["account"] == it ) {
                accountsInclude = true
            }
        }

        // If the update's owner is one of the current user's accounts, both the owner's copy and
        // yourAccount's copy are marked read. Otherwise only yourAccount's copy is marked.
        if (accountsInclude == true) {

            // '.' cannot appear in Realtime Database keys, so account ids are stored with '^'
            // instead.
            RealTimeDatabaseSingleton.getInstance(this).ref.child((accountMap["account"] as String).replace(".", "^")).child("t").child(truthId).child("s_u").runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    // The handler can first run with no local data. Writing r then would create a
                    // node holding only that flag, so an absent node is committed unchanged.
                    if (currentData.value != null) {
                        currentData.child("r").value = true
                    }
                    return Transaction.success(currentData)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                }
            })
            RealTimeDatabaseSingleton.getInstance(this).ref.child((accountMap["yourAccount"] as String).replace(".", "^")).child("t").child(truthId).child("s_u").runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    if (currentData.value != null) {
                        currentData.child("r").value = true
                    }
                    return Transaction.success(currentData)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                }
            })

        } else {

            RealTimeDatabaseSingleton.getInstance(this).ref.child((accountMap["yourAccount"] as String).replace(".", "^")).child("t").child(truthId).child("s_u").runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    if (currentData.value != null) {
                        currentData.child("r").value = true
                    }
                    return Transaction.success(currentData)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    if (committed) {
                        // This updates the row map held in closeTies in place. No adapter refresh
                        // follows.
                        accountMap["r"] = true
                    }
                }
            })

        }

    }

}
