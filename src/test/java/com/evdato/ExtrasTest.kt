/*
 * Robolectric tests of the extras screen reached from MainActivity's extras button, where each row
 * opens a screen, changes the preview account's document or calls a function. The @Before step
 * gives the network an internet capability and signs in. It then stores the name "Me" and
 * condition records for today and yesterday, opens the screen, and keeps the activity in main and
 * the fragment in more. Rows are found by adapter position, many of them counted from section().
 * The helpers scroll, wait a frame and idle before results are read from the user document or from
 * FirebaseFunctions' recorded calls.
 */
package com.evdato

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.evdato.singletons.SendMessageSingleton
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ExtrasTest {
    private lateinit var main: MainActivity
    private lateinit var more: ExtrasFragment

    /**
     * Advances the main looper clock by 100 ms, running posted work that waits on time, such as
     * work that follows a scroll.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun answer(text: String) {
        dialog().findViewById<EditText>(R.id.editText)!!.setText(text)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
    }
    /**
     * Clicks item i of the latest AlertDialog's list, e.g. 0 for its first choice.
     */
    private fun pickItem(i: Int) { dialog().listView.performItemClick(null, i, 0L); idle() }
    /**
     * Rows after the accounts start here: 4 plus one more than the account count, with that
     * addition capped at 10. One account gives 6, and nine or more give 14.
     */
    private fun section() = 4 + minOf(more.accountsInternal.size + 1, 10)
    private fun holder(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // Scrolling first and then running a frame makes sure a holder exists for an off-screen
        // position before it is fetched.
        list.scrollToPosition(position)
        frame()
        return list.findViewHolderForAdapterPosition(position)!!
    }
    private fun click(position: Int) { holder(more.recyclerView, position).itemView.performClick(); idle() }
    private fun sheetButton(id: Int) {
        // Idles first so the sheet opened by the previous click exists, then finds it by its
        // fragment tag and searches its dialog for the button.
        idle()
        (main.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as DialogFragment).dialog!!.findViewById<View>(id).performClick()
        idle()
    }
    /**
     * Each call takes the next started intent off the queue, so repeated calls see successive
     * starts.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    @Before
    fun openMore() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network gets an internet capability before sign-in and before the screen is
        // built.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        signIn()
        // Calendar months start at 0, hence the + 1. On January 5 the keys would be year/1/5 and
        // year/1/4, each set to 0.7.
        val days = listOf(0, -1).map { Calendar.getInstance().apply { add(Calendar.DATE, it) } }
            .associate { "${it.get(Calendar.YEAR)}/${it.get(Calendar.MONTH) + 1}/${it.get(Calendar.DAY_OF_MONTH)}" to 0.7 }
        FirebaseFirestore.getInstance().collection("users").document(ACCOUNT).update(mapOf("name" to "Me", "conditionRecords" to days))
        idle()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.extrasBtn.performClick()
        idle()
        // more is the fragment shown after the extras button, and every test works through it.
        more = main.currentVisibleFragment() as ExtrasFragment
    }

    @Test
    fun rowsOpenTheirScreens() {
        // Each pair is a row position and the activity its click should start. With one account
        // section() is 6, so these are rows 1, 7 and 18.
        val expected = listOf(1 to CloseTiesActivity::class.java, section() + 1 to BlockedAccountsActivity::class.java,
            section() + 12 to PrivatePolicyActivity::class.java)
        for ((position, screen) in expected) {
            click(position)
            assertEquals(screen.name, started().component!!.className)
        }
        (holder(more.recyclerView, 2) as ExtrasAdapter.StatusUpdateTodaysConditionViewHolder).seeCalendarCell.performClick()
        // The see-calendar cell in row 2, clicked just above, starts CalendarActivity.
        assertEquals(CalendarActivity::class.java.name, started().component!!.className)
        // This row swaps UnsubscribeSettingsFragment into MainActivity instead of starting an
        // activity.
        click(section() + 11)
        assertTrue(main.currentVisibleFragment() is UnsubscribeSettingsFragment)
    }

    @Test
    fun everythingSubscriptionEndsUnpaidAndGrantsNothing() {
        // The purchase flow must end with nothing granted: the sku is recorded, but there is no
        // completion, grant call, flag or expiration date.
        click(section() + 3)
        val purchases = InAppPurchaseObject.getInstance(main)
        assertEquals("everything", purchases.currentSku)
        assertNull(purchases.purchaseCompletion)
        assertFalse(FirebaseFunctions.getInstance().calls.any { it.first.startsWith("grant") })
        assertFalse(purchases.hasMonthlySubscription)
        assertNull(userDocument()["monthlySubscriptionsExpirationDate"])
    }

    @Test
    fun accountsAddSetPrimaryAndRemove() {
        // The row just before section() adds an account. Choice 0 takes a phone number, and the
        // code read from the log is typed into the next dialog.
        click(section() - 1)
        pickItem(0)
        answer("+1 555 123 4567")
        answer(ShadowLog.getLogsForTag("FirebaseFunctions").last().msg.substringAfterLast(": "))
        // The new number is added after the preview account, stored as digits only.
        assertEquals(listOf(ACCOUNT, "15551234567"), userDocument()["account_identifiers"])

        // Row 5 is the new account, and confirming makes it the favourite.
        click(5)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("15551234567", userDocument()["favorite_account_identifier"])

        main.editBtn.performClick()
        // The third sheet button enters a remove mode. There, a tap on the row followed by
        // confirmation removes the account, and the favourite falls back to the preview account.
        sheetButton(R.id.thirdBtn)
        val row = holder(more.recyclerView, 5).itemView
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { row.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 10f, 10f, 0)) }
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(ACCOUNT), userDocument()["account_identifiers"])
        assertEquals(ACCOUNT, userDocument()["favorite_account_identifier"])
    }

    @Test
    fun changeYourNameWritesTheUserDocument() {
        click(section() + 5)
        answer("Alice Example")
        assertEquals("Alice Example", userDocument()["name"])
    }

    @Test
    fun deletesAChangedNumbersData() {
        click(section() + 7)
        pickItem(0)
        val typed = dialog().findViewById<EditText>(R.id.editText)!!
        // The typed phrase names the account, after which the positive button is checked to be
        // enabled.
        typed.append("Delete data from $ACCOUNT")
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The latest call with this name carries the account whose data is deleted.
        assertEquals(mapOf("deleting_account_identifier" to ACCOUNT), FirebaseFunctions.getInstance().calls.last { it.first == " v" }.second)
        // Going back shows the message list, whose truths array must then be empty.
        main.findNavController(R.id.nav_host_fragment).popBackStack()
        idle()
        assertEquals(emptyList<Any>(), (main.currentVisibleFragment() as MessageListFragment).truthsArray)
    }

    @Test
    fun sendsOrRequestsATruthToACustomNumber() {
        click(section() + 9)
        // The number is passed on as digits only, 442079460000.
        answer("+44 20 7946 0000")
        val intent = started()
        assertEquals(TruthActivity::class.java.name, intent.component!!.className)
        assertEquals("442079460000", intent.getStringExtra("receiver_identifier"))
        click(section() + 10)
        answer("+44 20 7946 0001")
        // The request carries the second number and the name "Me" stored in openMore.
        val request = FirebaseFunctions.getInstance().calls.last { it.first == "requestTruth" }.second as Map<*, *>
        assertEquals("442079460001", request["receipient_account_identifier"])
        assertEquals("Me", request["sender_name"])
    }

    @Test
    fun todaysConditionSharesAndDeletes() {
        seedConversation("Hi")
        // Sets FRIEND as the other person of the seeded conversation, so sharing with everyone
        // includes that account.
        FirebaseDatabase.getInstance().reference.child("preview^account@mail^example/t/$TRUTH").updateChildren(mapOf("o_a_i" to FRIEND, "noop" to "Friend"))
        frame()
        // Opens today's condition sheet from row 2. It is called once to share and once to delete.
        val condition = { (holder(more.recyclerView, 2) as ExtrasAdapter.StatusUpdateTodaysConditionViewHolder).truthRatingViewWrapper.performClick() }
        condition()
        // The second sheet button, then choice 0 and confirmation, shares today's 0.7 record
        // written in openMore.
        sheetButton(R.id.secondBtn)
        pickItem(0)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val shared = FirebaseFunctions.getInstance().calls.last { it.first == "updateTodaysCondition" }.second as Map<*, *>
        assertEquals(0.7, shared["todaysCondition"])
        // "Select ALL": the other person of each of the account's conversations, FRIEND among them
        assertEquals(RealTimeDatabaseSingleton.getInstance(main).truthsDictionary.values.associate { it["o_a_i"] to true }, shared["sharedToAccounts"])
        assertEquals(true, (shared["sharedToAccounts"] as Map<*, *>)[FRIEND])

        condition()
        sheetButton(R.id.firstBtn)
        // Deleting removes only today's key, leaving yesterday's record in place.
        assertFalse((userDocument()["conditionRecords"] as Map<*, *>).containsKey(more.todayConditionDateString))
    }

    @Test
    fun unsubscribeSwitchOffWithConfirmationAndOnAgain() {
        click(section() + 11)
        val list = (main.currentVisibleFragment() as UnsubscribeSettingsFragment).requireView().findViewById<RecyclerView>(R.id.my_recycler_view)
        // The switch is marked pressed before the click, as a tap on the screen would leave it.
        fun toggle() = (holder(list, 1) as UnsubscribeAdapter.UnsubscribeViewHolder).unsubscribeSwitch.run { isPressed = true; performClick(); idle() }
        val key = (holder(list, 1) as UnsubscribeAdapter.UnsubscribeViewHolder).account_identifierWithoutDot
        // Reads the flag under this account's entry in the document's accounts map.
        fun unsubscribed() = ((userDocument()["accounts"] as Map<*, *>)[key] as Map<*, *>).let { (it["unsubscribe_settings"] as Map<*, *>)["unsubscribe_truth_sends"] }
        toggle()
        // Turning the setting off asks for confirmation, while turning it back on below does not.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(true, unsubscribed())
        toggle()
        assertEquals(false, unsubscribed())
    }

    @Test
    fun leavingBeforeTodaysConditionIsSharedLeavesTheAppUsable() {
        (holder(more.recyclerView, 2) as ExtrasAdapter.StatusUpdateTodaysConditionViewHolder).truthRatingViewWrapper.performClick()
        sheetButton(R.id.secondBtn)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // the call is still pending
        // Leaving while the call is still pending must not leave the window untouchable.
        main.findNavController(R.id.nav_host_fragment).popBackStack()
        idle()
        // A result of zero means the FLAG_NOT_TOUCHABLE bit is cleared.
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun sharesAStatusAudioTwice() {
        // Every media source reports a length of 1000 ms, so the player can prepare the file
        // written below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val singleton = SendMessageSingleton.getInstance(main)
        // Writes a file at the local path worked out for the status URL, so the audio is already
        // on disk.
        File(singleton.soundFileLocalPathGivenDownloadURL(singleton.fullUrlGivenSubURL("s_u/a.m4a"), main)).apply { parentFile!!.mkdirs() }.writeText("audio")
        more.status_urls = listOf("s_u/a.m4a")
        val adapter = more.recyclerView.adapter as ExtrasAdapter
        adapter.openFullScreenAttachmentAtPosition(0)
        frame()
        // Sharing twice in a row checks that the second share still reaches the chooser.
        repeat(2) {
            adapter.overlayView!!.findViewById<View>(R.id.shareBtn).performClick()
            sheetButton(R.id.thirdBtn)
            assertEquals(Intent.ACTION_CHOOSER, started().action)
        }
    }
}
