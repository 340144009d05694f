package com.evdato

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.evdato.singletons.CryptLib
import com.evdato.singletons.LoginSingleton
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TruthActivityTest {
    private fun touch(view: View, action: Int, x: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 50f, 0))

    private fun find(view: View, type: Class<*>): View? = if (type.isInstance(view)) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    @Test
    fun sendsTruthToNewReceiverAndShowsReceivedTruthReadOnly() {
        signInAndStartMain()
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), TruthActivity::class.java).putExtra("receiver_identifier", "new.person@mail.example").putExtra("isSending", true)
        val truth = Robolectric.buildActivity(TruthActivity::class.java, intent).setup().get()
        val ratingView = truth.findViewById<View>(R.id.truthRatingView)
        ratingView.layout(0, 0, 1000, 100)
        touch(ratingView, MotionEvent.ACTION_DOWN, 2000f)
        truth.findViewById<android.widget.EditText>(R.id.truthEditText).setText("Kind and honest")
        truth.findViewById<View>(R.id.sendBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(send.isEnabled)
        val pad = find(dialog.window!!.decorView, SignaturePad::class.java)!!
        pad.layout(0, 0, 600, 400)
        touch(pad, MotionEvent.ACTION_DOWN, 10f); touch(pad, MotionEvent.ACTION_MOVE, 100f); touch(pad, MotionEvent.ACTION_MOVE, 200f); touch(pad, MotionEvent.ACTION_UP, 300f)
        assertTrue(send.isEnabled)
        send.performClick()
        idle()
        val data = FirebaseFunctions.getInstance().calls.last { it.first == "sendTruth" }.second as Map<*, *>
        assertEquals("new.person@mail.example", data["receipient_account_identifier"])
        assertEquals(1.0, data["rating"])
        assertTrue((data["signature"] as String).isNotEmpty())
        assertTrue(truth.isFinishing)

        val secret = LoginSingleton.getInstance(truth).existingThreatMessagesWithTwo(FRIEND, ME)
        val received = Robolectric.buildActivity(TruthActivity::class.java, Intent(truth, TruthActivity::class.java).putExtra("isSending", false)
            .putExtra("truthRating", 0.8).putExtra("senderNameOrAccountIdentifier", "Friend").putExtra("isPlatonic", true)
            .putExtra("truthJustifications", CryptLib.getInstance().encryptPlainTextWithRandomIV("You listen well", secret))
            .putExtra("sender_identifier", FRIEND).putExtra("receiver_identifier", ME)).setup().get()
        val text = received.findViewById<android.widget.EditText>(R.id.truthEditText)
        assertEquals("You listen well", text.text.toString())
        assertFalse(text.isFocusable)
        assertEquals(View.GONE, received.findViewById<View>(R.id.sendBtn).visibility)
    }
}
