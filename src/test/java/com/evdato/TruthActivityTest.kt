/*
 * Tests sending Truths, status updates and today's condition from MainActivity, and checks what
 * each one records. Top-level helpers drive TruthActivity through synthetic touches and dialog
 * clicks: rating, signing and the whole New-sheet flow in sendNewTruth, which StartTest's preview
 * test also uses. Each test signs in an account, sets its user name and starts MainActivity. It
 * then checks the data of the recorded sendTruth call, the saved user document, and the rows and
 * screens that show the result.
 */
package com.evdato

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.findNavController
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Dispatches one event at x and a fixed y of 50, timestamped now. Callers lay the target out first
 * so the point falls inside it.
 */
fun touch(view: View, action: Int, x: Float) =
    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 50f, 0))

/**
 * Depth-first search, root included, for the first view of the given class; gives null when the
 * tree has none.
 */
fun find(view: View, type: Class<*>): View? = if (type.isInstance(view)) view
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

/**
 * Builds the TruthActivity from the intent MainActivity started last. It returns the controller so
 * callers can drive the lifecycle and check finishing.
 */
fun startNext(main: MainActivity) = Robolectric.buildActivity(TruthActivity::class.java, shadowOf(main).nextStartedActivity).setup()

/**
 * The touch lands at 33.5 dp rounded to whole pixels, plus value times
 * maximumProgressConstraintConstant. For example, at density 2 with a constant of 800, value 0.75
 * touches at 67 + 600 = 667 pixels. The 1080 by 100 layout makes that point hit the view.
 */
fun rate(truth: TruthActivity, value: Float) {
    val ratingView = truth.findViewById<View>(R.id.truthRatingView)
    ratingView.layout(0, 0, 1080, 100)
    touch(ratingView, MotionEvent.ACTION_DOWN, (truth.resources.displayMetrics.density * 33.5f).roundToInt() + value * truth.maximumProgressConstraintConstant)
}

/**
 * Send opens a signature dialog whose own Send button stays disabled until the pad holds a stroke.
 * A stroke of down, two moves and up must enable it; the 600 by 400 layout keeps those points
 * inside the pad.
 */
fun signAndSend(truth: TruthActivity) {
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
}

// From the message list's New sheet: a Truth to this e-mail address, rated, written, signed and sent
fun sendNewTruth(main: MainActivity, receiver: String): ActivityController<TruthActivity> {
    main.newBtn.performClick()
    idle()
    // The sheet's first button leads to a list whose second item (position 1) asks for the
    // receiver's address. Confirming that address starts TruthActivity.
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.firstBtn).performClick()
    idle()
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
    idle()
    (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.editText)!!.setText(receiver)
    clickDialogButton(AlertDialog.BUTTON_POSITIVE)
    val controller = startNext(main)
    // A rating of 1 is the top of the bar; the sendTruth data carries it as 1.0.
    rate(controller.get(), 1f)
    controller.get().findViewById<EditText>(R.id.truthEditText).setText("Kind and honest")
    signAndSend(controller.get())
    // The controller comes back undestroyed, so callers can check isFinishing or end the activity
    // themselves.
    return controller
}

@RunWith(RobolectricTestRunner::class)
class TruthActivityTest {
    /**
     * A fixed 1080 by 1920 measure and layout creates the visible view holders; without it,
     * findViewHolderForAdapterPosition returns null.
     */
    private fun laidOut(list: RecyclerView) = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Idling after the name update lets it complete before MainActivity is built.
     */
    private fun startMain(account: String = ACCOUNT): MainActivity {
        signIn(account)
        FirebaseFirestore.getInstance().collection("users").document(account).update(mapOf("name" to "Me"))
        idle()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun openMorePage(main: MainActivity): ExtrasFragment {
        main.extrasBtn.performClick()
        idle()
        return main.currentVisibleFragment() as ExtrasFragment
    }

    /**
     * The status and today's-condition row is the extras list's third item (position 2); the cast
     * fails if another holder sits there.
     */
    private fun statusRow(more: ExtrasFragment) = laidOut(more.recyclerView).findViewHolderForAdapterPosition(2) as ExtrasAdapter.StatusUpdateTodaysConditionViewHolder

    @Test
    fun sendsTruthToNewReceiverOpensItsConversationWhoseDetailsShowTheTruthReadOnly() {
        val main = startMain("15550000004") // not the preview account, under which nothing sent is written
        val controller = sendNewTruth(main, "new.person@mail.example")
        val truth = controller.get()
        val data = FirebaseFunctions.getInstance().calls.last { it.first == "sendTruth" }.second as Map<*, *>
        assertEquals("new.person@mail.example", data["receipient_account_identifier"])
        assertEquals(1.0, data["rating"])
        assertTrue((data["signature"] as String).isNotEmpty())
        // A successful send finishes the composer; destroying it lets MainActivity show the new
        // conversation.
        assertTrue(truth.isFinishing)
        controller.pause().stop().destroy()
        idle()
        val chat = main.currentVisibleFragment() as MessagingFragment
        assertTrue(chat.truth_identifier.startsWith("15550000004=new^person@mail^example="))
        assertEquals(1, texts(chat.requireView()).count { it == "Kind and honest" }) // the Truth's header, not also as its last message

        // The details screen's Truths cell reopens the sent Truth read-only: same text, a text
        // field that cannot take focus, and no send button.
        chat.requireView().findViewById<View>(R.id.infoBtn).performClick()
        idle()
        main.findViewById<View>(R.id.truthsInfoCell).performClick()
        val received = Robolectric.buildActivity(TruthActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val text = received.findViewById<android.widget.EditText>(R.id.truthEditText)
        assertEquals("Kind and honest", text.text.toString())
        assertFalse(text.isFocusable)
        assertEquals(View.GONE, received.findViewById<View>(R.id.sendBtn).visibility)
    }

    @Test
    fun statusUpdateFromMorePageIsSavedWithItsImageAndShown() {
        val main = startMain()
        val more = openMorePage(main)
        statusRow(more).statusUpdateTextsCell.performClick()
        val truth = startNext(main).get()
        truth.findViewById<EditText>(R.id.truthEditText).setText("On holiday")
        // The first cell of the status image grid opens a source sheet, and its third button asks
        // for a picture. The request is answered below with a result carrying a registered content
        // URI.
        laidOut(truth.statusImagesGridView).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.grayBackground).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.thirdBtn).performClick()
        val picked = Uri.parse("content://media/external/images/media/7")
        // An 8 by 6 PNG is served from that URI by the shadow content resolver, so the activity
        // reads real image bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(truth.contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray()))
        shadowOf(truth).receiveResult(shadowOf(truth).nextStartedActivity, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(1, truth.status_urls.size)
        truth.openFullScreenAttachmentAtPosition(0) // the picked image, copied from its full-screen view
        // Sharing from the full-screen overlay with the sheet's first option must put the image on
        // the clipboard.
        truth.overlayView!!.findViewById<View>(R.id.shareBtn).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.firstBtn).performClick()
        assertTrue((truth.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).hasPrimaryClip())
        truth.findViewById<View>(R.id.sendBtn).performClick()
        idle()
        // Saving must write the text and exactly one status URL. Its decoded path lies under
        // preview^account@mail^example/s_u/, and storage must resolve the part before "?".
        assertEquals("On holiday", userDocument()["status_texts"])
        val url = (userDocument()["status_urls"] as List<*>).single() as String
        assertTrue(URLDecoder.decode(url, "utf-8").startsWith("preview^account@mail^example/s_u/"))
        assertTrue(FirebaseStorage.getInstance().reference.child(URLDecoder.decode(url.substringBefore("?"), "utf-8")).downloadUrl.also { idle() }.isSuccessful)
        val row = statusRow(more)
        // The row shows the text in quotes and makes its images cell visible.
        assertEquals("\"On holiday\"", row.statusUpdateLabel.text.toString())
        assertEquals(View.VISIBLE, row.statusUpdateImagesCell.visibility)
    }

    @Test
    fun todaysConditionFromMorePageIsSavedAndShown() {
        val main = startMain()
        val more = openMorePage(main)
        statusRow(more).truthRatingViewWrapper.performClick()
        val truth = startNext(main).get()
        rate(truth, 0.75f)
        truth.findViewById<EditText>(R.id.truthEditText).setText("Rested")
        truth.findViewById<View>(R.id.sendBtn).performClick()
        idle()
        // Today's record is stored under the date key, with r for the rating and t for the text;
        // the 0.75 from the touch must arrive unchanged.
        assertEquals(mapOf(more.todayConditionDateString to mapOf("r" to 0.75, "t" to "Rested")), userDocument()["conditionRecords"])
        assertEquals(0.75, more.todaysCondition, 0.0)
        val max = truth.maximumProgressConstraintConstant
        // The thumb's right margin is the unused part of the bar: with a maximum of 800, a rating
        // of 0.75 leaves round(800 - 600) = 200 pixels.
        assertEquals((max - max * 0.75).roundToInt(), (statusRow(more).thumbImageView.layoutParams as ViewGroup.MarginLayoutParams).rightMargin)
    }

    @Test
    fun truthFromChatOptionsGoesToTheOtherPersonOfTheConversation() {
        val main = startMain()
        // The conversation identifier is friend, me and a time joined by "=", with "." written as
        // "^" in each account.
        val chatTruth = "friend@mail^example=preview^account@mail^example=1700000000"
        // The key shared by the two accounts; it encrypts the seeded message and later decrypts
        // the sent justification.
        val secret = LoginSingleton.getInstance(main).existingThreatMessagesWithTwo(FRIEND, ME)
        // Seeds the list entry and the conversation under the signed-in account, with one
        // encrypted "Hi" message, so the chat has something to open.
        FirebaseDatabase.getInstance().reference.child("preview^account@mail^example").updateChildren(mapOf("t_l/$chatTruth" to true,
            "t/$chatTruth" to mapOf("o_a_i" to FRIEND, "r_c" to false, "noop" to "Friend", "lrmoop" to "", "n_e" to true, "a_u" to false,
                "m" to mapOf("m" to CryptLib.getInstance().encryptPlainTextWithRandomIV("Hi", secret), "t" to 1700000100.0, "tw" to 1700000100.0, "s" to true, "t_t" to 0L))))
        idle()
        main.findNavController(R.id.nav_host_fragment).navigate(R.id.messagingFragment,
            MessagingFragmentArgs(chatTruth, null, null, "preview^account@mail^example", "Friend", false, false, false, false, false).toBundle())
        idle()
        main.findViewById<View>(R.id.attachmentButton).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sendTruthBtn).performClick()
        val truth = startNext(main).get()
        rate(truth, 0.5f)
        truth.findViewById<EditText>(R.id.truthEditText).setText("Thank you")
        signAndSend(truth)
        // The Truth must go to the conversation's other person under that conversation's own
        // identifier, with selfSending left unset. Its justification is encrypted with the shared
        // key, so decrypting it gives back the typed text.
        val data = FirebaseFunctions.getInstance().calls.last { it.first == "sendTruth" }.second as Map<*, *>
        assertEquals(FRIEND, data["receipient_account_identifier"])
        assertEquals(ME, data["sender_account_identifier"])
        assertEquals(chatTruth, data["truth_identifier"])
        assertEquals(null, data["selfSending"])
        assertEquals("Thank you", CryptLib.getInstance().decryptCipherTextWithRandomIV(data["justifications"] as String, secret))
        assertTrue(truth.isFinishing)
    }

    @Test
    fun sendsPastTheFreeNumberMeetTheLimitWhoseBuyOneSendEndsUnpaid() {
        val main = startMain("15550000005")
        // Each of the FREE_TRUTH_SENDS sends goes to a new address and must finish. The next one
        // must stay open with a dialog about free Truths.
        repeat(FirebaseFunctions.FREE_TRUTH_SENDS) { assertTrue(sendNewTruth(main, "person$it@mail.example").get().isFinishing) }
        val limited = sendNewTruth(main, "one.more@mail.example").get()
        assertFalse(limited.isFinishing)
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains("free Truths"))
        val calls = FirebaseFunctions.getInstance().calls.size
        // Confirming that dialog must make neither a sendTruth call nor any call whose name starts
        // with "grant". The window must also be left touchable.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(FirebaseFunctions.getInstance().calls.drop(calls).any { it.first == "sendTruth" || it.first.startsWith("grant") })
        assertEquals(0, limited.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
