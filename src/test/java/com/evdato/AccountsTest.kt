/*
 * Shared sign-in and lookup helpers for the Robolectric tests, plus a test that blocks an account
 * by phone number and then unblocks it. signIn runs the callable functions and Auth, then hands
 * the login activity to LoginSingleton. The helpers and tests call idle after each step, so queued
 * main-looper work and listener callbacks run before anything is read. userDocument always reads
 * the preview account's document, whichever account signIn used.
 */
package com.evdato

import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evdato.singletons.LoginSingleton
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

const val ACCOUNT = "preview.account@mail.example"

/**
 * Runs every task queued on the main looper, so callbacks posted there finish before the next line
 * runs.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Signs in through LoginSingleton's own path: the server's custom token, Auth, then the user document listener
// (another account than the preview one with the verification code the server issues it)
fun signIn(account: String = ACCOUNT): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    idle()
    val functions = FirebaseFunctions.getInstance()
    // Only a non-preview account asks for a code. The issued code is then read from the last
    // FirebaseFunctions log line, after its final ": ".
    if (account != ACCOUNT) functions.getHttpsCallable("getVerificationCode").call(mapOf("account_identifier" to account)).also { idle() }
    val code = if (account == ACCOUNT) FirebaseFunctions.PREVIEW_VERIFICATION_CODE else ShadowLog.getLogsForTag("FirebaseFunctions").last().msg.substringAfterLast(": ")
    // Confirming returns a map whose custom_token signs in to Auth. LoginSingleton finishes the
    // login only if that sign-in succeeds, and the idle below lets the whole chain run.
    functions.getHttpsCallable("confirmVerificationCode")
        .call(mapOf("account_identifier" to account, "verification_code" to code))
        .continueWithTask { Firebase.auth.signInWithCustomToken((it.result!!.data as Map<*, *>)["custom_token"] as String) }
        .addOnSuccessListener { LoginSingleton.getInstance(login).finishLoggingInWithCompletionHandler(login) {} }
    idle()
    return login
}

/**
 * The !! calls make a missing document fail the test here rather than at an assertion.
 */
fun userDocument(): Map<String, Any?> = FirebaseFirestore.getInstance().collection("users").document(ACCOUNT).get().also { idle() }.result!!.data!!

fun clickDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    idle()
}

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @Test
    fun blocksByPhoneAndUnblocks() {
        signIn()
        val activity = Robolectric.buildActivity(BlockedAccountsActivity::class.java).setup().get()
        idle()
        // Position 2 of the list opens the dialog whose editText takes the number.
        activity.recyclerView.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.editText)!!.setText("+1 555 123 4567")
        // The positive button is pressed twice, each time on the latest AlertDialog, so the first
        // press has to bring up a second dialog.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // Spaces and the plus sign are dropped: "+1 555 123 4567" is kept as "15551234567" in both
        // the document and the activity's list.
        assertEquals(listOf("15551234567"), userDocument()["blocked_identifiers"])
        assertEquals(listOf("15551234567"), activity.blockedUserListArrayInternal)

        activity.editBtn.performClick()
        // Edit mode changes the rows. A layout at 1080 by 1920 creates the holders, so position 5
        // can be found.
        activity.recyclerView.layout(0, 0, 1080, 1920)
        val cell = activity.recyclerView.findViewHolderForAdapterPosition(5)!!.itemView
        // A raw down and up at (10, 10) taps the row in edit mode, which removes the number from
        // both places.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 10f, 10f, 0)) }
        idle()
        assertEquals(emptyList<String>(), userDocument()["blocked_identifiers"])
        assertEquals(emptyList<String>(), activity.blockedUserListArrayInternal)
    }
}
