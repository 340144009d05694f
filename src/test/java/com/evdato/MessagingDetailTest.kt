/*
 * Robolectric tests of the conversation detail screen opened from a chat's info button. They cover
 * the other person's name and account, cached photos, the status update, today's condition,
 * calendar notes and holidays, leaving, blocking, close ties and the full-screen viewer.
 * openDetails signs in, seeds the conversation, caches two photo files and writes the status,
 * condition and close ties under the conversation node. It then idles, opens the details, and only
 * afterwards gives the network an internet capability. valueAt reads single values back from the
 * same node.
 */
package com.evdato

import android.app.ProgressDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import com.evdato.calendar.CalendarView
import com.evdato.singletons.CryptLib
import com.evdato.singletons.SendMessageSingleton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import com.selredex.hwang.dailynotesplanner.singletons.SettingsSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/**
 * This is a getter, so each use looks the reference up again through
 * FirebaseDatabase.getInstance().
 */
private val TRUTH_NODE get() = FirebaseDatabase.getInstance().reference.child("preview^account@mail^example/t/$TRUTH")

/**
 * Reads one value below the conversation node: the single-value listener stores it, and idle runs
 * the callback before it is returned. It stays null if no data arrives or the read is cancelled.
 */
private fun valueAt(path: String): Any? {
    var value: Any? = null
    TRUTH_NODE.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return value
}

// Signed in with a code (not app preview); the chat with FRIEND has two cached photos, an unread status update and today's condition
private fun openDetails(closeTies: Map<String, Any>): Pair<MainActivity, MessagingDetailFragment> {
    signIn()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    shadowOf(main.getSystemService(TelephonyManager::class.java)).setSimCountryIso("gb")
    seedConversation("Hi")
    val context = RuntimeEnvironment.getApplication()
    val photos = listOf("photo1.jpg", "photo2.jpg")
    // The cached file list goes under the preferences file named by that number and the
    // conversation.
    context.getSharedPreferences("2131951671$TRUTH", Context.MODE_PRIVATE).edit().putString("file_urls", Gson().toJson(photos)).commit()
    val storage = SendMessageSingleton.getInstance(context)
    // One byte is written at each photo's local path, so both files exist on disk.
    photos.forEach { File(storage.imageFileLocalPathGivenDownloadURL(storage.fullUrlGivenSubURL(it, TRUTH), context)).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1)) }
    TRUTH_NODE.child("s_u").setValue(mapOf("t" to "Out hiking", "r" to false))
    // The e value is now plus 86400 seconds, one day ahead in epoch seconds.
    TRUTH_NODE.child("c").setValue(mapOf("c" to 0.7, "e" to System.currentTimeMillis() / 1000 + 86400, "r" to false))
    // Close ties come from the caller: a map with b, a map keyed by the other account, or an empty
    // map.
    TRUTH_NODE.child("c_t").setValue(closeTies)
    idle()
    openConversation(main).requireView().findViewById<View>(R.id.infoBtn).performClick()
    idle()
    val connectivity = main.getSystemService(ConnectivityManager::class.java)
    // The internet capability is set only after the details are open.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    return main to main.currentVisibleFragment() as MessagingDetailFragment
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagingDetailTest {
    @Test
    fun showsOtherPersonAttachmentsStatusConditionAndCalendar() {
        val today = LocalDate.now()
        // This is December of the current year from June on, and of last year before June. The key
        // for its 24th has no zero padding, e.g. 2024/12/24.
        val december = YearMonth.of(if (today.monthValue >= 6) today.year else today.year - 1, 12)
        FirebaseFirestore.getInstance().collection("users").document(ACCOUNT).update(mapOf("conditionRecords" to
            mapOf("${december.year}/12/24" to mapOf("r" to 0.8, "t" to "Slept well"))))
        val (_, detail) = openDetails(mapOf("b" to true))
        assertEquals("Friend", detail.theOtherPersonNameTextView.text.toString())
        assertEquals(FRIEND, detail.theOtherPersonAccountTextView.text.toString())
        val grid = detail.headerGridView.adapter
        // Null grid items are skipped, and the photos appear newest first, the reverse of the
        // stored list.
        assertEquals(listOf("photo2.jpg", "photo1.jpg"), (0 until grid.count).mapNotNull { grid.getItem(it) })
        assertEquals("\"Out hiking\"", detail.statusUpdateLabel.text.toString())
        assertEquals(View.VISIBLE, detail.statusUpdateTextsCell.visibility)
        assertEquals(View.VISIBLE, detail.todaysConditionHeaderView.visibility)
        val max = detail.maximumProgressConstraintConstant
        // The thumb's right margin is the maximum minus 70 percent of it, rounded. A maximum of
        // 300 gives 90.
        assertEquals((max - max * 0.7).roundToInt(), (detail.thumbImageView.layoutParams as ViewGroup.MarginLayoutParams).rightMargin)

        val calendar = detail.headerView.findViewById<CalendarView>(R.id.calendarView)
        calendar.scrollToMonth(december)
        // An exact width of 1080 and an unbounded height let the calendar measure itself before
        // layout.
        calendar.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        calendar.layout(0, 0, 1080, calendar.measuredHeight)
        idle()
        // Here the page position counts months from 10 months before now. In March 2025 that
        // starts at May 2024, so December 2024 is position 7.
        val views = calendar.findViewHolderForAdapterPosition(ChronoUnit.MONTHS.between(YearMonth.now().minusMonths(10), december).toInt())!!.itemView.all()
        val labels = views.filter { it.id == R.id.dayLabel }.map { (it as TextView).text.toString() }
        val notes = views.filter { it.id == R.id.noteHighlightBackground }.map { (it.background as ColorDrawable).color }
        val dots = views.filter { it.id == R.id.holidayDot }.map { it.visibility }
        // The last "24" label is Christmas Eve and has the note colour, while seven places back,
        // the 17th, is white. The dots use the same index: the 25th shows a holiday dot and the
        // 18th shows none.
        val christmasEve = labels.lastIndexOf("24")
        assertEquals(ContextCompat.getColor(detail.requireContext(), R.color.noteColorCalendar), notes[christmasEve])
        assertEquals(ContextCompat.getColor(detail.requireContext(), R.color.white), notes[christmasEve - 7])
        assertEquals(View.VISIBLE, dots[christmasEve + 1])
        assertEquals(View.GONE, dots[christmasEve - 6])
    }

    @Test
    fun leaveRemovesTheConversationFromTheListAndTheOtherPersonsChatSaysTheyLeft() {
        val (main, detail) = openDetails(emptyMap())
        // The friend's own node, keyed the same way as the preview account's node.
        val friend = FirebaseDatabase.getInstance().reference.child("friend@mail^example")
        friend.child("t_l/$TRUTH").setValue(true)
        // The friend's copy of the conversation points back to ME, with the message encrypted
        // using chatSecret().
        friend.child("t/$TRUTH").setValue(mapOf("o_a_i" to ME, "r_c" to false, "noop" to "Me", "lrmoop" to "", "n_e" to true, "a_u" to false,
            "m" to mapOf("m" to CryptLib.getInstance().encryptPlainTextWithRandomIV("Hi", chatSecret()), "t" to 1700000100.0, "tw" to 1700000100.0, "s" to false, "u_c" to 0L, "t_t" to 0L)))
        detail.leavingConversationCell.performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val sent = FirebaseFunctions.getInstance().calls.last { it.first == "leaveConversationLetOtherPersonKnow" }.second as Map<*, *>
        assertEquals(TRUTH, sent["truth_identifier"])
        assertEquals(FRIEND, sent["receiver_identifier"])
        // One second on the looper clock lets the leave finish: the list drops the conversation
        // and no progress dialog is left showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue((main.currentVisibleFragment() as MessageListFragment).truthsArray.none { it["truth_identifier"] == TRUTH })
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing })

        // The friend signs in through the code path and opens the same conversation, whose chat
        // must report that the other person left.
        signIn(FRIEND)
        val friendMain = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
        friendMain.findNavController(R.id.nav_host_fragment).navigate(R.id.messagingFragment,
            MessagingFragmentArgs(TRUTH, null, null, "friend@mail^example", "Me", false, false, false, false, false).toBundle())
        idle()
        assertEquals("Me left the conversation", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        friend.removeValue() // the other tests' conversation is the signed-in preview account's
        idle()
    }

    @Test
    fun leaveWithoutInternetSendsNothing() {
        val (main, detail) = openDetails(emptyMap())
        // Both the activity's and the application's connectivity managers report no active
        // network.
        for (context in listOf(main, RuntimeEnvironment.getApplication())) shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val calls = FirebaseFunctions.getInstance().calls.size
        detail.leavingConversationCell.performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("You need the internet connection to leave conversations.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button closes the alert. No function call is made, and the details stay
        // open.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertEquals(calls, FirebaseFunctions.getInstance().calls.size)
        assertTrue(main.currentVisibleFragment() is MessagingDetailFragment)
    }

    @Test
    fun blockAddsTheOtherAccountToBlockedIdentifiers() {
        val (_, detail) = openDetails(emptyMap())
        detail.blockCell.performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(FRIEND), userDocument()["blocked_identifiers"])
    }

    @Test
    fun acceptingCloseTiesSendsTheRequestAndOpensTheCloseTiesSections() {
        // With close ties keyed by the other account, the status update cell starts hidden.
        val (main, detail) = openDetails(mapOf("friend@mail^example" to true))
        assertEquals(View.GONE, detail.statusUpdateTextsCell.visibility)
        // Becoming close ties sends sendMessage with becomeCloseTies for this conversation and
        // receiver. It then shows the status cell and sets the session flag in SettingsSingleton.
        detail.becomeCloseTiesButton.performClick()
        idle()
        val sent = FirebaseFunctions.getInstance().calls.last { it.first == "sendMessage" }.second as Map<*, *>
        assertEquals(true, sent["becomeCloseTies"])
        assertEquals(FRIEND, sent["receiver_account_identifier"])
        assertEquals(TRUTH, sent["truth_identifier"])
        assertTrue(detail.areCloseTies)
        assertEquals(View.VISIBLE, detail.statusUpdateTextsCell.visibility)
        assertTrue(SettingsSingleton.getInstance(main).becameTrueCloseTiesTrueThisSession)
    }

    @Test
    fun attachmentOpensFullScreen() {
        val (_, detail) = openDetails(emptyMap())
        val grid = detail.headerGridView
        // The first non-null item is the newest photo, so the viewer shows "2 of 2".
        val newest = (0 until grid.adapter.count).first { grid.adapter.getItem(it) != null }
        grid.performItemClick(View(detail.requireContext()), newest, grid.adapter.getItemId(newest))
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.all().any { it === detail.overlayView })
        assertTrue(texts(detail.overlayView!!).contains("2 of 2"))
    }

    @Test
    fun gridCountFollowsItsAdapter() {
        // Builds a grid on its own with an ArrayAdapter. Adding an item after the adapter is set
        // must raise the grid's count to 2.
        val grid = HeaderGridView(RuntimeEnvironment.getApplication())
        val adapter = ArrayAdapter(grid.context, android.R.layout.simple_list_item_1, mutableListOf("photo1.jpg"))
        grid.adapter = adapter
        adapter.add("photo2.jpg")
        assertEquals(2, grid.count)
    }

    @Test
    fun unreadStatusUpdateAndConditionAreMarkedRead() {
        // Opening the details marks both the status update and the condition as read in the
        // database.
        openDetails(emptyMap())
        assertEquals(true, valueAt("s_u/r"))
        assertEquals(true, valueAt("c/r"))
    }
}
