package com.evdato

import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloseTiesActivityTest {
    private fun tie(account: String, name: String, closeTie: Boolean, seconds: Long) = mapOf("o_a_i" to account, "noop" to name,
        "c_t" to mapOf("b" to closeTie), "s_u" to mapOf("t" to "Update from $name", "s" to seconds, "r" to true))

    @Test
    fun listsSeededCloseTies() {
        val me = "preview^account@mail^example"
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("$me/t_l" to mapOf("T1" to true, "T2" to true, "T3" to true),
            "$me/t/T1" to tie("ann@mail.example", "Ann", true, 100), "$me/t/T2" to tie("bob@mail.example", "Bob", true, 200),
            "$me/t/T3" to tie("cy@mail.example", "Cy", false, 300)))
        signIn()
        val activity = Robolectric.buildActivity(CloseTiesActivity::class.java).setup().get()
        idle()
        assertEquals(listOf("Bob", "Ann"), activity.closeTies.map { it["name"] })
        val texts = activity.recyclerView!!.all().mapNotNull { (it as? TextView)?.text?.toString() }
        val shown = listOf("Bob", "Ann", "\"Update from Bob\"", "\"Update from Ann\"")
        assertEquals(shown, shown.filter { it in texts })
    }
}
