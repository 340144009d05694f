package com.evdato

import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

/**
 * Each test seeds the Realtime Database, signs in, and then builds the screen, so the screen's
 * first read already finds the seeded data.
 */
@RunWith(RobolectricTestRunner::class)
class CloseTiesActivityTest {
    private val me = "preview^account@mail^example"

    /**
     * One conversation entry: "o_a_i" holds the other account, "noop" the name, "c_t"/"b" the
     * close-tie flag, and "s_u" the status update with its text, seconds and read flag. Read
     * defaults to true, so only a test that wants an unread update passes false.
     */
    private fun tie(account: String, name: String, closeTie: Boolean, seconds: Long, read: Boolean = true) = mapOf("o_a_i" to account, "noop" to name,
        "c_t" to mapOf("b" to closeTie), "s_u" to mapOf("t" to "Update from $name", "s" to seconds, "r" to read))

    private fun value(path: String): Any? {
        var value: Any? = null
        // The value only lands after idle() runs the listener; a cancelled read or an empty path
        // leaves it null.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    @Test
    fun listsSeededCloseTies() {
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("$me/t_l" to mapOf("T1" to true, "T2" to true, "T3" to true),
            "$me/t/T1" to tie("ann@mail.example", "Ann", true, 100), "$me/t/T2" to tie("bob@mail.example", "Bob", true, 200),
            "$me/t/T3" to tie("cy@mail.example", "Cy", false, 300)))
        signIn()
        val activity = Robolectric.buildActivity(CloseTiesActivity::class.java).setup().get()
        idle()
        // Cy is left out because her "c_t" flag is false. Bob (200) comes before Ann (100), so the
        // newest status update is first.
        assertEquals(listOf("Bob", "Ann"), activity.closeTies.map { it["name"] })
        val texts = activity.recyclerView!!.all().mapNotNull { (it as? TextView)?.text?.toString() }
        val shown = listOf("Bob", "Ann", "\"Update from Bob\"", "\"Update from Ann\"")
        // filter keeps the order of shown, so this checks only that all four strings appear
        // somewhere; status texts appear wrapped in quotes.
        assertEquals(shown, shown.filter { it in texts })
    }

    @Test
    fun opensUnreadUpdateAndMarksItRead() {
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("$me/t_l/T1" to true, "$me/t/T1" to tie("ann@mail.example", "Ann", true, 100, false)))
        signIn()
        Robolectric.buildActivity(CloseTiesActivity::class.java).setup()
        idle()
        // Opening the screen flips "r" to true and leaves the text and seconds as they were.
        assertEquals(mapOf("t" to "Update from Ann", "s" to 100L, "r" to true), value("$me/t/T1/s_u"))
    }

    @Test
    fun numericReadFlagOfZeroShowsTheUnreadDot() {
        signIn()
        val activity = Robolectric.buildActivity(CloseTiesActivity::class.java).setup().get()
        // The read flag here is the number 0 rather than false; the adapter must still treat it as
        // unread.
        val ties = listOf(mapOf("t" to "Hi", "r" to 0L, "name" to "Ann", "account" to "ann@mail.example"))
        val adapter = CloseTiesAdapter(ties, ArrayList(), ArrayList(), 1f, 1080, WeakReference(activity))
        val holder = adapter.onCreateViewHolder(activity.recyclerView, 0)
        adapter.onBindViewHolder(holder, 0)
        assertTrue((holder as CloseTiesAdapter.CloseTiesViewHolder).hasUnreadStatusUpdate)
    }
}
