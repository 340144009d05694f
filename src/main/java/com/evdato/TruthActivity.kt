/*
 * One screen with four modes chosen from intent flags: editing the user's status text and images,
 * recording a day's condition, sending or asking a Truth, or viewing a received Truth read-only.
 * onCreate checks the flags in the order status, condition, sending, viewing, and the first one
 * set picks the mode. A rating bar is drawn by giving two views a right margin that
 * setCurrentTruthRating derives from truthRating. Sending collects a signature, then calls the
 * "sendTruth" function; a send-limit reply offers a purchase that leads to a second call. Status
 * images stay in status_urls as text or bytes until saveStatusUpdate uploads the bytes.
 */
package com.evdato

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.functions.FirebaseFunctionsException
import com.evdato.imageviewer.StfalconImageViewer
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.imageviewer.common.model.AttachmentOverlayView
import com.evdato.singletons.CryptLib
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

class TruthActivity : AppCompatActivity() {

    /**
     * Request codes that onActivityResult matches to decide how to read the returned images; the
     * three values must stay distinct.
     */
    val PHOTO_LIBRARY_MULTIPLE_REQUEST_CODE = 1
    val CAMERA_REQUEST_CODE = 2
    val PHOTO_LIBRARY_REQUEST_CODE = 3

    // String (status sub-URL or gif URL) or ByteArray (image not uploaded yet)
    var status_urls: MutableList<Any> = mutableListOf()
    /**
     * Set only in status mode; other modes leave it null, so the refresh in onActivityResult is
     * skipped there.
     */
    var statusImagesGridViewAdapter: HorizontalGridViewAdaptorTruth? = null
    /**
     * Read only when the camera result arrives; if it is still null then, no image is added.
     */
    var cameraImageURI: Uri? = null

    /**
     * Invoked once in onDestroy. A successful first send replaces any handler set earlier through
     * setActivityFinishedCompletionHandler.
     */
    private var activityFinishedCompletion: (() -> Unit)? = null

    /**
     * Mode flags read from the intent in onCreate; isSendingAdditionalTruth and
     * isAskingCustomTruth change how the sending mode builds its request.
     */
    var isSending = false
    var isStatusUpdating = false
    var isUpdatingTodaysCondition = false
    var isSendingAdditionalTruth = false
    var isAskingCustomTruth = false
    var receiver_identifier = ""
    var todayConditionDateString = ""
    /**
     * A fraction from 0.0 to 1.0 that sets the rating bar's margin and is sent or saved as the
     * rating.
     */
    var truthRating = 0.5
    /**
     * Snapshots taken when the status screen opens; saveDataIfNeeded compares against them to
     * decide whether anything changed.
     */
    var initialStatusTexts = ""
    var initialStatusUrls: List<Any> = listOf()
    /**
     * Set by text edits in condition mode and by any touch on the rating bar.
     */
    var conditionChanged = false
    /**
     * The pixel width the rating bar can span, which is the screen width minus a 33.5dp inset on
     * each side.
     */
    var maximumProgressConstraintConstant = 0

    lateinit var titleView: AppCompatTextView
    lateinit var sendBtn: AppCompatButton
    lateinit var toFromLabel: AppCompatTextView
    lateinit var truthRatingView: ConstraintLayout
    lateinit var progressBar: View
    lateinit var thumbImageView: AppCompatImageView
    lateinit var platonicSwitch: SwitchCompat
    lateinit var truthEditText: AppCompatEditText
    lateinit var statusImagesGridView: RecyclerView

    var viewer: StfalconImageViewer<Attachment>? = null
    var overlayView: AttachmentOverlayView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_truth)

        isSending = intent.getBooleanExtra("isSending", false)
        isStatusUpdating = intent.getBooleanExtra("isStatusUpdating", false)
        isUpdatingTodaysCondition = intent.getBooleanExtra("isUpdatingTodaysCondition", false)
        isSendingAdditionalTruth = intent.getBooleanExtra("isSendingAdditionalTruth", false)
        isAskingCustomTruth = intent.getBooleanExtra("isAskingCustomTruth", false)
        // from a chat the Truth goes to the other person of the conversation, whichever side the current user is on
        receiver_identifier = (if (isSendingAdditionalTruth) intent.getStringExtra("theOtherPersonAccountIdentifier") else null)
            ?: intent.getStringExtra("receiver_identifier") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.nav_toolbar)!!
        // mutate() gives this toolbar its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_24px_white)!!.mutate()
            .apply { setTint(ContextCompat.getColor(this@TruthActivity, R.color.tintColor)) }
        // Closing only finishes the activity; nothing on this path saves edits.
        toolbar.setNavigationOnClickListener { finish() }
        titleView = findViewById<AppCompatTextView>(R.id.nav_title)!!
        sendBtn = findViewById<AppCompatButton>(R.id.sendBtn)!!
        toFromLabel = findViewById<AppCompatTextView>(R.id.toFromLabel)!!
        truthRatingView = findViewById<ConstraintLayout>(R.id.truthRatingView)!!
        progressBar = findViewById<View>(R.id.progressBarHighlight)!!
        thumbImageView = findViewById<AppCompatImageView>(R.id.thumbImageView)!!
        thumbImageView.setImageResource(R.drawable.truth_seek_bar_thumb)
        platonicSwitch = findViewById<SwitchCompat>(R.id.platonicSwitch)!!
        truthEditText = findViewById<AppCompatEditText>(R.id.truthEditText)!!
        statusImagesGridView = findViewById<RecyclerView>(R.id.statusImagesGridView)!!

        val displayMetrics = resources.displayMetrics
        // Example: a 1080 px wide screen at density 3 gives 100.5, rounded to 101 px per side, so
        // 1080 - 202 = 878 px.
        maximumProgressConstraintConstant = displayMetrics.widthPixels - 2 * (displayMetrics.density * 33.5f).roundToInt()

        if (isStatusUpdating) {
            titleView.text = "Status Update"
            sendBtn.text = "Save"
            toFromLabel.visibility = View.GONE
            truthRatingView.visibility = View.GONE
            platonicSwitch.visibility = View.GONE
            initialStatusTexts = intent.getStringExtra("status_texts") ?: ""
            truthEditText.setText(initialStatusTexts)
            truthEditText.hint = "What's on your mind?"
            // Copied into a MutableList<Any> so that image bytes picked later can sit beside the
            // sub-URL strings. toList() gives initialStatusUrls its own list, so later additions
            // do not change the snapshot.
            status_urls = (intent.getStringArrayExtra("status_urls") ?: arrayOf()).toMutableList<Any>()
            initialStatusUrls = status_urls.toList()
            setUpStatusImagesGridView()
        } else if (isUpdatingTodaysCondition) {
            titleView.text = if (intent.getBooleanExtra("isToday", false)) "Today's Condition" else "Condition"
            sendBtn.text = "Save"
            todayConditionDateString = intent.getStringExtra("todayConditionDateString") ?: ""
            toFromLabel.text = todayConditionDateString
            platonicSwitch.visibility = View.GONE
            statusImagesGridView.visibility = View.GONE
            // Any Number type is accepted; if the extra is missing, the rating falls back to 0.5.
            truthRating = (intent.getSerializableExtra("conditionInitialValue") as Number?)?.toDouble() ?: 0.5
            truthEditText.setText(intent.getStringExtra("conditionInitialTextValue") ?: "")
            truthEditText.hint = "How are you today?"
            // The listener is attached after the initial setText, so loading the saved text does
            // not count as a change.
            truthEditText.doAfterTextChanged { conditionChanged = true }
        } else if (isSending) {
            titleView.text = if (isAskingCustomTruth) "Ask Custom Truth" else "Send Truth"
            sendBtn.text = if (isAskingCustomTruth) "Ask" else "Send"
            // If the name is missing or empty, the label falls back to the receiver's identifier.
            toFromLabel.text = "To: " + (intent.getStringExtra("otherPersonName")?.takeIf { it != "" } ?: receiver_identifier)
            statusImagesGridView.visibility = View.GONE
            if (isAskingCustomTruth) {
                // Custom questions carry no rating or platonic choice; the request sends rating
                // -1.0 in their place.
                truthRatingView.visibility = View.GONE
                platonicSwitch.visibility = View.GONE
            }
            truthEditText.hint = if (isAskingCustomTruth) "Your question" else "Justifications"
        } else {
            titleView.text = "Truth"
            sendBtn.visibility = View.GONE
            statusImagesGridView.visibility = View.GONE
            toFromLabel.text = "From: " + (intent.getStringExtra("senderNameOrAccountIdentifier") ?: "")
            truthRating = intent.getDoubleExtra("truthRating", 0.5)
            platonicSwitch.isChecked = intent.getBooleanExtra("isPlatonic", true)
            platonicSwitch.isClickable = false
            val justifications = intent.getStringExtra("truthJustifications") ?: ""
            // Empty justifications are shown as empty without decrypting. Otherwise both
            // identifier extras are required, because !! throws if either is missing.
            truthEditText.setText(if (justifications == "") "" else CryptLib.getInstance().decryptCipherTextWithRandomIV(justifications,
                LoginSingleton.getInstance(this).existingThreatMessagesWithTwo(intent.getStringExtra("sender_identifier")!!, intent.getStringExtra("receiver_identifier")!!)))
            truthEditText.isFocusable = false
        }
        // Runs after the mode setup so that the bar shows the rating loaded from the intent, or
        // the default 0.5.
        setCurrentTruthRating()

        // Rating by touch is enabled only when isSending is set, isStatusUpdating is not, and the
        // Truth is not a custom question.
        if (isSending && !isStatusUpdating && !isAskingCustomTruth) {
            truthRatingView.setOnTouchListener { _, event ->
                val startInset = (resources.displayMetrics.density * 33.5f).roundToInt()
                // Example: with a 101 px inset and 878 px width, a touch at x = 540 gives (540 -
                // 101) / 878 = 0.5. A touch left of the inset clamps to 0.0.
                truthRating = ((event.x - startInset) / maximumProgressConstraintConstant).toDouble().coerceIn(0.0, 1.0)
                conditionChanged = true
                setCurrentTruthRating()
                // Consuming every event, including ACTION_DOWN, keeps the move events coming, so
                // the thumb follows a drag.
                true
            }
        }
        sendBtn.setOnClickListener {
            if (isStatusUpdating || isUpdatingTodaysCondition) {
                // The activity finishes right after starting the save, without waiting for uploads
                // or writes; the save callbacks therefore run on a finishing activity.
                if (isStatusUpdating) saveStatusUpdate() else saveTodaysCondition()
                finish()
            } else {
                sendBtnPressed()
            }
        }

        // Registers this instance in LoginSingleton; onDestroy removes it.
        LoginSingleton.getInstance(this).truthActivity = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reference is cleared only if it still points here, so a newer instance that
        // registered since then keeps its place.
        if (LoginSingleton.getInstance(this).truthActivity == this) {
            LoginSingleton.getInstance(this).truthActivity = null
        }
        // Runs after super.onDestroy, so the handler acts after this screen is gone.
        activityFinishedCompletion?.invoke()
    }

    fun setActivityFinishedCompletionHandler(completion: () -> Unit) {
        activityFinishedCompletion = completion
    }

    fun setCurrentTruthRating() {
        // Example: width 878 and rating 0.25 give 878 - 219.5 = 658.5, rounded to 659 px of right
        // margin. The progress bar and the thumb get the same margin, so the thumb sits at the
        // bar's end.
        val rightMargin = (maximumProgressConstraintConstant - maximumProgressConstraintConstant * truthRating).roundToInt()
        for (view in listOf(progressBar, thumbImageView)) {
            (view.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, rightMargin, 0)
            view.requestLayout()
        }
    }

    private fun setUpStatusImagesGridView() {
        // Cells are 100dp in pixels, and the adapter holds the activity only through a weak
        // reference.
        statusImagesGridViewAdapter = HorizontalGridViewAdaptorTruth((resources.displayMetrics.density * 100f).roundToInt(), WeakReference(this))
        statusImagesGridView.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)
        statusImagesGridView.adapter = statusImagesGridViewAdapter

        // Per-gesture state shared by both detectors and the touch listener. onStatusImagesTouch
        // resets it on each ACTION_DOWN.
        val isScaling = AtomicReference<Boolean?>(false)
        val overlayOpened = AtomicReference<Boolean?>(false)
        val touchedIndex = AtomicReference<Int?>(null)
        val movedBeyondSlop = AtomicReference<Boolean?>(false)
        val isMultiTouch = AtomicReference<Boolean?>(false)
        val isLongPressed = AtomicReference<Boolean?>(false)
        val downX = AtomicReference<Float?>(0f)
        val downY = AtomicReference<Float?>(0f)
        // a tap or a pinch-out on an image opens the images full screen, once per gesture
        val openOverlay = {
            val position = touchedIndex.get()
            if (position != null && overlayOpened.get() != true && movedBeyondSlop.get() != true && isLongPressed.get() != true) {
                // Marked before opening, so a later tap or scale event in the same gesture cannot
                // open the viewer a second time.
                overlayOpened.set(true)
                openFullScreenAttachmentAtPosition(position)
            }
        }
        val scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                isScaling.set(true)
                return true
            }

            // returning false keeps the scale factor measured from the span where the pinch began
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The viewer opens only once the fingers spread 30% beyond their starting span;
                // for example, a 200 px starting span must pass 260 px.
                if (detector.scaleFactor < 1.3f) return false
                openOverlay()
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                isScaling.set(false)
            }
        })
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                openOverlay()
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                // A long press outside any image does nothing. On an image, the long-press mark
                // stops the tap and pinch from opening it, and makes the touch listener consume
                // the events.
                val position = touchedIndex.get() ?: return
                isLongPressed.set(true)
                val modalBottomSheet = ModalBottomSheet3Options()
                modalBottomSheet.firstOptionTitle = "Move Left"
                modalBottomSheet.thirdOptionTitle = "Move Right"
                modalBottomSheet.hideSecondOption = true
                modalBottomSheet.bottomSheetOnClickListener = TruthActivityMoveStatusImageListener(modalBottomSheet, position, this@TruthActivity)
                modalBottomSheet.show(supportFragmentManager, "ModalBottomSheet")
            }
        })
        // The shared state and both detectors go to the grid's touch listener, which feeds them
        // the grid's events.
        statusImagesGridView.setOnTouchListener(TruthActivityStatusImagesTouchListener(isScaling, overlayOpened, touchedIndex, movedBeyondSlop, this,
            isMultiTouch, isLongPressed, scaleDetector, downX, downY, gestureDetector))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picks add nothing.
        if (resultCode != RESULT_OK) return
        val uris = when (requestCode) {
            PHOTO_LIBRARY_MULTIPLE_REQUEST_CODE ->
                data?.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: listOfNotNull(data?.data)
            PHOTO_LIBRARY_REQUEST_CODE -> listOfNotNull(data?.data)
            CAMERA_REQUEST_CODE -> listOfNotNull(cameraImageURI)
            else -> return
        }
        for (uri in uris) {
            // A URI that cannot be opened or decoded is skipped, and the rest of the batch still
            // goes through.
            var bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: continue
            if (requestCode == PHOTO_LIBRARY_REQUEST_CODE) {
                val side = min(bitmap.width, bitmap.height)
                // A single library pick is cropped to a centred square. Example: 4000x3000 gives
                // side 3000, starting at x = 500, y = 0.
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
            }
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            // Images are kept as JPEG bytes at quality 80; they are uploaded only when
            // saveStatusUpdate runs.
            status_urls.add(stream.toByteArray())
        }
        statusImagesGridViewAdapter?.notifyDataSetChanged()
    }

    fun saveDataIfNeeded() {
        // Lists are compared element by element, and byte arrays compare by identity, so any newly
        // added image or any reordering counts as a change.
        if (isStatusUpdating && (truthEditText.text.toString() != initialStatusTexts || status_urls != initialStatusUrls)) {
            saveStatusUpdate()
        } else if (isUpdatingTodaysCondition && conditionChanged) {
            saveTodaysCondition()
        }
    }

    // uploads the new images, then saves the text and the image sub-URLs in the user document
    private fun saveStatusUpdate() {
        val loginSingleton = LoginSingleton.getInstance(this)
        val sendMessageSingleton = SendMessageSingleton.getInstance(this)
        val statusTexts = truthEditText.text.toString()
        // Dots in the identifier become '^' before the status folder path "/s_u/" is appended.
        val folder = (loginSingleton.userDocSnapshot!!.data!!["favorite_account_identifier"] as String).replace(".", "^") + "/s_u/"
        val epochSeconds = System.currentTimeMillis() / 1000
        val uploads: List<Task<String>> = status_urls.mapIndexed { index, item ->
            if (item is ByteArray) {
                // Names have the form <seconds>_<index>.jpeg; the list index keeps them distinct
                // within one save.
                val imageRef = sendMessageSingleton.storage.child(folder + epochSeconds + "_" + index + ".jpeg")
                // Each upload is chained to its download URL. The bytes are then written to the
                // local cache path for that URL, so the viewer can load the file instead of
                // downloading it, and the task's result is the sub-URL.
                imageRef.putBytes(item).continueWithTask { imageRef.downloadUrl }.continueWith { task ->
                    val url = task.result.toString()
                    File(sendMessageSingleton.imageFileLocalPathGivenDownloadURL(url, this)).apply { parentFile?.mkdirs() }.writeBytes(item)
                    sendMessageSingleton.subUrlGivenFullURL(url)
                }
            } else {
                // Entries that are already strings pass through as completed tasks, so the final
                // list keeps the original order of images.
                Tasks.forResult(item as String)
            }
        }
        // whenAllSuccess returns results in task order and fails if any upload fails; in that case
        // the user document is not updated.
        Tasks.whenAllSuccess<String>(uploads).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // Because sendBtn finishes the activity right after starting the save, the error
                // is shown only if the activity is not finishing.
                if (!isFinishing) showErrorTitleMessage("Error", "Could not upload the images.", null)
                return@addOnCompleteListener
            }
            val urls = task.result!!
            // The ExtrasFragment is refreshed right away, without waiting for this update to
            // complete.
            loginSingleton.userRef!!.update(mapOf("status_texts" to statusTexts, "status_urls" to urls))
            loginSingleton.extrasFragment?.let {
                it.status_texts = statusTexts
                it.status_urls = urls
                it.reloadData()
            }
        }
    }

    // conditionRecords: date string -> {r: value, t: text}, as ExtrasFragment and CalendarActivity read them
    private fun saveTodaysCondition() {
        val loginSingleton = LoginSingleton.getInstance(this)
        // The existing records are copied into a mutable map, or a new empty one is used when
        // there are none yet.
        val recordsMap = (loginSingleton.userDocSnapshot!!.data!!["conditionRecords"] as Map<String, Any>?)?.toMutableMap() ?: mutableMapOf()
        // Saving again on the same date string replaces that day's record. The rating is rounded
        // to two decimals: 0.736 becomes 73.6 + 0.5 = 74.1, then 74, then 0.74.
        recordsMap[todayConditionDateString] = mapOf("r" to (truthRating * 100 + 0.5).toInt() / 100.0, "t" to truthEditText.text.toString())
        loginSingleton.userRef!!.update(mapOf("conditionRecords" to recordsMap)).addOnCompleteListener {
            // Runs whether the update succeeded or failed, and only if the fragment is still
            // added.
            loginSingleton.extrasFragment?.takeIf { it.isAdded }?.updateTodaysConditionIfNeeded()
        }
    }

    fun sendBtnPressed() {
        if (isAskingCustomTruth) {
            // Custom questions skip the signature and send an empty one.
            sendTruthWithBuyOneSend(false, "", "")
            return
        }
        val signaturePad = SignaturePad(this, null)
        val placeholderLabel = AppCompatTextView(this)
        placeholderLabel.text = "Sign here"
        placeholderLabel.gravity = Gravity.CENTER
        placeholderLabel.setTextColor(ContextCompat.getColor(this, R.color.placeholderColor))
        val signatureView = FrameLayout(this)
        val padHeight = (resources.displayMetrics.density * 200f).roundToInt()
        signatureView.addView(placeholderLabel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, padHeight))
        // The pad is added after the label, so it lies on top of the "Sign here" text at the same
        // height.
        signatureView.addView(signaturePad, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, padHeight))

        val signatureDialog = AlertDialog.Builder(this)
            .setTitle("Sign the Truth")
            .setView(signatureView)
            .setNegativeButton("Cancel") { _, _ -> }
            .setPositiveButton("Send") { _, _ ->
                val stream = ByteArrayOutputStream()
                // The transparent signature is encoded as PNG and then as Base64 without line
                // breaks, ready to send as a string field.
                signaturePad.transparentSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                sendTruthWithBuyOneSend(false, "", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP))
            }
            .create()
        signatureDialog.setCanceledOnTouchOutside(false)
        signatureDialog.show()
        // Dialog buttons exist only after show(), so they are styled here. Send starts disabled,
        // and the signed listener receives the label and the dialog.
        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.placeholderColor))
        signatureDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.tintColor))
        signaturePad.setOnSignedListener(TruthActivitySignatureListener(placeholderLabel, signatureDialog))
    }

    // sends the Truth with the sendTruth function; buyOneSend carries the token of a purchased additional send
    fun sendTruthWithBuyOneSend(buyOneSend: Boolean, purchaseToken: String, truthSignature: String) {
        // Touches are blocked during the call. They are unblocked on failure, on success before
        // finishing, or by the Cancel button of the send-limit alert.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val progressDialog = ProgressDialog.show(this, "", "Sending. . .", true)
        val loginSingleton = LoginSingleton.getInstance(this)
        val userData = loginSingleton.userDocSnapshot!!.data!!
        // An additional Truth in a chat takes its sender from the intent; otherwise the user's
        // favourite identifier is the sender.
        val senderIdentifier = if (isSendingAdditionalTruth) intent.getStringExtra("currentUserAccountIdentifier")!!
            else userData["favorite_account_identifier"] as String
        val data = mutableMapOf<String, Any>(
            "receipient_account_identifier" to receiver_identifier,
            "sender_account_identifier" to senderIdentifier,
            "rating" to if (isAskingCustomTruth) -1.0 else truthRating,
            "justifications" to CryptLib.getInstance().encryptPlainTextWithRandomIV(truthEditText.text.toString(),
                loginSingleton.existingThreatMessagesWithTwo(senderIdentifier, receiver_identifier)),
            "signature" to truthSignature,
            "get_notified_once_read_feature_on" to false,
            "attachments_fully_unlocked" to false,
            "isPlatonic" to platonicSwitch.isChecked,
            "isPlainChat" to false,
            "seconds_from_utc" to TimeZone.getDefault().getOffset(Date().time) / 1000,
            "haveMonthlySubscription" to InAppPurchaseObject.getInstance(this).hasMonthlySubscription
        )
        // Marks the request when the receiver is one of the user's own identifiers.
        if ((userData["account_identifiers"] as List<String>).contains(receiver_identifier)) {
            data["selfSending"] = true
        }
        intent.getStringExtra("truth_request_sender_identifier")?.let { data["truth_request_sender_identifier"] = it }
        if (isSendingAdditionalTruth) {
            data["isSendingAdditionalTruth"] = true
            data["isAskingCustomTruth"] = isAskingCustomTruth
            data["truth_identifier"] = intent.getStringExtra("truth_identifier")!!
            data["currentUserIsTruthCreator"] = intent.getBooleanExtra("currentUserIsTruthCreator", true)
        }
        if (buyOneSend) {
            data["buyOneSend"] = true
            data["purchaseToken"] = purchaseToken
        }
        // The continuation runs on the main thread by default, which lets it touch the window and
        // views directly.
        SendMessageSingleton.getInstance(this).functions.getHttpsCallable("sendTruth").call(data).continueWith { task ->
            progressDialog.dismiss()
            if (!task.isSuccessful) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                val e = task.exception
                // Offline gives a fixed message. A FirebaseFunctionsException shows its details,
                // or an empty text if there are none; any other error shows its toString().
                showErrorTitleMessage("Error", if (!InternetStatus.isConnected(this)) "No internet connection."
                    else if (e is FirebaseFunctionsException) e.details as String? ?: "" else e.toString(), null)
                return@continueWith
            }
            val result = task.result!!.data as Map<String, Any>
            val serverTexts = result["sendLimitReachedTexts"] as List<String>?
            if (serverTexts != null) {
                // Touches stay blocked while the limit alert is open.
                truthSendLimitReachedServerTexts(serverTexts, truthSignature)
                return@continueWith
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // Only a new Truth records the receiver status, in the order account then activity,
            // and stores its details locally.
            if (!isSendingAdditionalTruth) {
                loginSingleton.newTruthOtherPersonStatus.clear()
                loginSingleton.newTruthOtherPersonStatus.add(result["receiverHadAccount"] as Boolean)
                loginSingleton.newTruthOtherPersonStatus.add(result["receiverWasActive"] as Boolean)
                val truthIdentifier = result["truth_identifier"] as String
                // the Truth's details, where the chat and the message list's search read them
                getSharedPreferences("2131951671$truthIdentifier", MODE_PRIVATE).edit().putString("justifications", data["justifications"] as String)
                    .putLong("rating", (data["rating"] as Double).toRawBits()).putBoolean("isPlatonic", platonicSwitch.isChecked)
                    .putString("signature", truthSignature).commit()
                // Replaces any earlier handler, so after this screen is destroyed the message list
                // opens the new Truth.
                activityFinishedCompletion = { loginSingleton.messageListFragment?.goToTruth(truthIdentifier, null) }
            }
            finish()
        }
    }

    // serverTexts: title and message of the alert; buying one more send goes through Google Play Billing
    fun truthSendLimitReachedServerTexts(serverTexts: List<String>, truthSignature: String) {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(serverTexts[0])
            .setMessage(serverTexts[1])
            .setNegativeButton("Cancel") { _, _ -> window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
            .setPositiveButton("Buy One Send") { _, _ ->
                InAppPurchaseObject.getInstance(this).getOneAdditionalTruthSend(this) { success, purchaseToken ->
                    TruthActivityTruthSendLimitReachedServerTextsAlertDialogClosure1x1x1(this, truthSignature)
                        .invoke(success && purchaseToken != null, purchaseToken ?: "")
                }
            }
            .create()
        // The alert cannot be dismissed by back or by an outside touch, so one of its buttons
        // always decides what happens to the touch block.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.tintColor))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.tintColor))
    }

    fun openFullScreenAttachmentAtPosition(attachmentPosition: Int) {
        // Each entry is mapped by type: bytes become image data, strings containing ".gif" in any
        // case become gifs, and any other string is a sub-URL. photoIndex keeps each image's place
        // in the list.
        val attachments = status_urls.mapIndexed { index, item ->
            val attachment = if (item is ByteArray) {
                Attachment("").apply { imageData = item }
            } else if ((item as String).contains(".gif", true)) {
                Attachment("").apply { isGif = true; gifUrlString = item }
            } else {
                Attachment(item)
            }
            attachment.photoIndex = index
            attachment
        }
        viewer = StfalconImageViewer.Builder<Attachment>(this, attachments) { view, attachment ->
            if (view != null) {
                view.spinner.visibility = View.GONE
                if (attachment.isGif) {
                    Glide.with(this).asGif().load(attachment.gifUrlString).diskCacheStrategy(DiskCacheStrategy.DATA).into(view.imageView)
                } else if (attachment.imageData != null) {
                    Glide.with(this).load(attachment.imageData).into(view.imageView)
                } else {
                    val url = SendMessageSingleton.getInstance(this).fullUrlGivenSubURL(attachment.url)
                    val file = File(SendMessageSingleton.getInstance(this).imageFileLocalPathGivenDownloadURL(url, this))
                    // A file already cached locally is preferred over downloading the full URL.
                    Glide.with(this).load(if (file.exists()) file else url).diskCacheStrategy(DiskCacheStrategy.DATA).into(view.imageView)
                }
            }
        }
            .withStartPosition(attachmentPosition)
            .withImageChangeListener { position -> overlayView?.update(attachments[position], attachments.size) }
            .withDismissListener { viewer = null }
            .withHiddenStatusBar(false)
            .withOverlayView(setupOverlayView(attachments, attachmentPosition))
            .withImagesMargin((resources.displayMetrics.density * 16.8f).roundToInt())
            .show()
    }

    private fun setupOverlayView(attachments: List<Attachment>, startPosition: Int): AttachmentOverlayView {
        val overlayView = AttachmentOverlayView(this)
        overlayView.update(attachments[startPosition], attachments.size)
        overlayView.onShareClick = { attachment ->
            val modalBottomSheet = ModalBottomSheet3Options()
            modalBottomSheet.firstOptionTitle = "Copy"
            modalBottomSheet.secondOptionTitle = "Save to Photos"
            modalBottomSheet.thirdOptionTitle = "Share"
            modalBottomSheet.bottomSheetOnClickListener = TruthActivityAttachmentOptionsListener(modalBottomSheet, this, attachment)
            modalBottomSheet.show(supportFragmentManager, "ModalBottomSheet")
        }
        overlayView.onCloseClick = { viewer?.close() }
        // Stored so that the image-change listener can update this overlay.
        this.overlayView = overlayView
        return overlayView
    }

    /**
     * Shows a single-button alert that only that button can close; the button reads "OK" when
     * cancelBtnText is null.
     */
    fun showErrorTitleMessage(titleString: String, messageString: String, cancelBtnText: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(titleString)
        builder.setMessage(messageString)
        builder.setNegativeButton(cancelBtnText ?: "OK") { _, _ -> }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.tintColor))
    }

    companion object {
        // touches on the status images grid: tap or pinch-out opens an image full screen, long press offers to move it
        @JvmStatic
        fun onStatusImagesTouch(isScaling: AtomicReference<Boolean?>, overlayOpened: AtomicReference<Boolean?>, touchedIndex: AtomicReference<Int?>,
                           movedBeyondSlop: AtomicReference<Boolean?>, activity: TruthActivity, isMultiTouch: AtomicReference<Boolean?>,
                           isLongPressed: AtomicReference<Boolean?>, scaleDetector: ScaleGestureDetector, downX: AtomicReference<Float?>,
                           downY: AtomicReference<Float?>, gestureDetector: GestureDetector, view: View?, event: MotionEvent?): Boolean {
            // Only a RecyclerView with a non-null event is handled; anything else returns false
            // and is left to normal handling.
            if (view !is RecyclerView || event == null) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX.set(event.x)
                    downY.set(event.y)
                    val position = view.findChildViewUnder(event.x, event.y)?.let { view.getChildAdapterPosition(it) }
                    // Only an adapter position that is a valid index of status_urls is kept, so a
                    // touch on empty space, or NO_POSITION, leaves null.
                    touchedIndex.set(position?.takeIf { it in activity.status_urls.indices })
                    overlayOpened.set(false)
                    movedBeyondSlop.set(false)
                    isMultiTouch.set(false)
                    isLongPressed.set(false)
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    isMultiTouch.set(true)
                    // A second finger stops the parent from intercepting the events, so a pinch is
                    // not taken as a scroll.
                    view.parent.requestDisallowInterceptTouchEvent(true)
                }
                // Drift counts only for a single finger. Example: with a 24 px slop, a move of
                // (15, 20) is 25 px, so it is beyond the slop and a tap no longer opens.
                MotionEvent.ACTION_MOVE -> if (isMultiTouch.get() != true && hypot(event.x - downX.get()!!, event.y - downY.get()!!) > ViewConfiguration.get(activity).scaledTouchSlop) {
                    movedBeyondSlop.set(true)
                }
            }
            // The scale detector sees every event, while the tap and long-press detector is
            // skipped once a second finger lands, so a pinch is not read as a tap.
            scaleDetector.onTouchEvent(event)
            if (isMultiTouch.get() != true) {
                gestureDetector.onTouchEvent(event)
            }
            // Events are consumed only while scaling, after the viewer opened, or after a long
            // press; otherwise returning false leaves them to the grid, so it can still scroll.
            return isScaling.get() == true || overlayOpened.get() == true || isLongPressed.get() == true
        }
    }
}
