/*
 * Drives the app from launch through sign-in with Robolectric, asserting which activity starts
 * next and what each screen shows. The helpers chain together: startLogin follows LaunchActivity's
 * started intent into LoginActivity, startMain follows the login's next intent into MainActivity
 * and checks that the message list is showing, and answerDialog fills and confirms the latest
 * input dialog. Each step idles the main looper so posted work settles before the next assertion.
 * Sign-in state carries over between tests: c_ reuses b_'s sign-in, and e_ starts from d_'s log
 * off.
 */
package com.evdato

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

// Tests share the stand-ins' state and run in name order: preview sign-in, reopening, log off, then phone sign-in.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartTest {
    /**
     * Runs the tasks queued on the main looper, so clicks, navigation and dialog callbacks finish
     * before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * LaunchActivity is expected to hand off to LoginActivity whether or not someone is signed in
     * (c_ relies on this). The login screen is built from that same intent, so any extras it
     * carries arrive.
     */
    private fun startLogin(): LoginActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get().also { idle() }
    }

    /**
     * The safe calls turn "nothing started" into a null class name, so the assertion fails
     * readably instead of throwing a NullPointerException.
     */
    private fun startMain(login: LoginActivity): MainActivity {
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        assertTrue(main.currentVisibleFragment() is MessageListFragment)
        return main
    }

    /**
     * Acts on whichever AlertDialog opened last, so it must follow the click that opened the input
     * dialog. That dialog's layout must hold an EditText with the id editText.
     */
    private fun answerDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editText)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun a_launchShowsTheLoginScreen() {
        // Nobody is signed in yet, so the login screen must stay put: both verification buttons
        // show and no activity is started.
        val login = startLogin()
        assertTrue(login.findViewById<Button>(R.id.verifyPhoneNumberBtn).isShown)
        assertTrue(login.findViewById<Button>(R.id.verifyEmailAddressBtn).isShown)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun b_appPreviewShowsItsConversationsWhichOpenAndWhereASentTruthEnds() {
        setNetwork(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        val login = startLogin()
        // The preview button signs in without any code; the resulting uid is the preview e-mail
        // address itself.
        login.findViewById<Button>(R.id.appPreviewBtn).performClick()
        idle()
        assertEquals("preview.account@mail.example", FirebaseAuth.getInstance().currentUser!!.uid)
        val main = startMain(login)
        val list = main.currentVisibleFragment() as MessageListFragment
        assertFalse(list.requireView().findViewById<View>(R.id.noDataPlaceholderLabel).isShown)
        val rows = list.requireView().findViewById<RecyclerView>(R.id.my_recycler_view)
        // Each pair is an adapter position and a text its conversation must show. Rows 0 and 5 are
        // each opened twice, checking that a conversation opens again after going back. Scrolling
        // comes first because findViewHolderForAdapterPosition only returns holders that are laid
        // out.
        for ((row, text) in listOf(0 to "Did you win? And are you alive?", 5 to "Yes!", 5 to "Yes!", 0 to "Did you win? And are you alive?")) {
            rows.scrollToPosition(row)
            idle()
            rows.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
            idle()
            assertTrue(texts((main.currentVisibleFragment() as MessagingFragment).requireView()).contains(text))
            // Going back to the message list lets the next row be clicked.
            main.findNavController(R.id.nav_host_fragment).popBackStack()
            idle()
        }
        // The sent Truth's activity is ended by driving it through pause, stop and destroy. Under
        // the preview account, MainActivity must then show the conversation whose identifier is
        // the list's appPreviewTruthIdentifier.
        sendNewTruth(main, "new.person@mail.example").pause().stop().destroy()
        idle()
        assertEquals(list.appPreviewTruthIdentifier, (main.currentVisibleFragment() as MessagingFragment).truth_identifier)
        // The preview account's conversations stay the six demo rows: the first still opens Martha Washington's
        main.findNavController(R.id.nav_host_fragment).popBackStack()
        idle()
        rows.scrollToPosition(0)
        idle()
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertTrue(texts((main.currentVisibleFragment() as MessagingFragment).requireView()).contains("Did you win? And are you alive?"))
    }

    @Test
    fun c_reopeningSignsInAgainWithoutACode() {
        // If the recorded function call count is unchanged after reopening, the saved sign-in was
        // reused without asking for a new verification code.
        val calls = FirebaseFunctions.getInstance().calls.size
        startMain(startLogin())
        assertEquals(calls, FirebaseFunctions.getInstance().calls.size)
    }

    @Test
    fun d_logOffReturnsToLogin() {
        val main = startMain(startLogin())
        main.extrasBtn.performClick()
        idle()
        assertTrue(main.currentVisibleFragment() is ExtrasFragment)
        val list = main.currentVisibleFragment()!!.requireView().findViewById<RecyclerView>(R.id.my_recycler_view)
        // The Log Off row is the last item in the extras list. The list is scrolled there, then
        // the row is found among the attached children by its label; children without that
        // TextView compare as empty text.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle()
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { (it.findViewById<TextView>(R.id.textView)?.text ?: "") == "Log Off" }
        row.performClick()
        idle()
        // Logging off must both start LoginActivity and clear the current user.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun e_phoneSignInWithTheIssuedCode() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports the active network as having internet capability before the phone sign-in is
        // started.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val login = startLogin()
        login.findViewById<Button>(R.id.verifyPhoneNumberBtn).performClick()
        answerDialog("+1 555 123 4567")
        assertEquals("getVerificationCode", FirebaseFunctions.getInstance().calls.last().first)
        // The issued code is read back from the last log line under the FirebaseFunctions tag, as
        // the text after its final ": ".
        val code = ShadowLog.getLogsForTag("FirebaseFunctions").last().msg.substringAfterLast(": ")
        // The first answer is whichever of 100000 and 100001 the issued code is not, so it is
        // wrong in every case. The app must then show a dialog mentioning "incorrect" and start no
        // activity.
        answerDialog(if (code == "100000") "100001" else "100000")
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(again.isShowing)
        assertTrue(again.findViewById<TextView>(android.R.id.message)!!.text.contains("incorrect"))
        assertNull(shadowOf(login).nextStartedActivity)
        answerDialog(code)
        // The right code signs in with a uid made only of the number's digits: "+1 555 123 4567"
        // gives 15551234567.
        assertEquals("15551234567", FirebaseAuth.getInstance().currentUser!!.uid)
        startMain(login)
    }
}
