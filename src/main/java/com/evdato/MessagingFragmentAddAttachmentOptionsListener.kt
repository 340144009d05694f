/*
 * Routes each choice from the messaging screen's attachment bottom sheet to its action. Every
 * handler first dismisses the sheet and clears fragment.showingBottomSheet, then does one of the
 * following: launches the photo picker or camera for a result, requests a runtime permission,
 * shows a GIF picker dialog, or opens TruthActivity with the conversation's details. The photo and
 * camera paths store state on the fragment before leaving: the keyboard flags and, for the camera,
 * cameraImageURI. The fragment reads that state when the result comes back under the matching
 * request code.
 */
package com.evdato

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType
import com.giphy.sdk.ui.views.GiphyDialogFragment

/**
 * wasShowingKeyboard is fixed when the listener is built, and only the photo library and camera
 * handlers read it.
 */
class MessagingFragmentAddAttachmentOptionsListener(
    private val modalBottomSheet: ModalBottomSheet,
    private val fragment: MessagingFragment,
    private val wasShowingKeyboard: Boolean
) : ModalBottomSheet.BottomSheetOnClickListener {
    /**
     * Cancelling only closes the sheet; no fragment state other than showingBottomSheet changes.
     */
    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false
    }

    override fun photoLibraryPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false


        val pickPhoto = Intent(Intent.ACTION_PICK)
        pickPhoto.setType("image/*")

        // Leaving for an external activity would otherwise change the keyboard and list layout, so
        // the list height is held as if the keyboard were still open. Both flags are set so the
        // fragment can tell, on return, that the keyboard was up before an activity was launched.
        if (wasShowingKeyboard) {
            fragment.keepMessageListHeightSameVirtualizingKeyboardOpen()
            fragment.keyboardWasOpenBefore = true
            fragment.keyboardWasOpenBeforeWithActivity = true
        }
        // The picked image comes back to the fragment's activity-result handling tagged with
        // PHOTO_LIBRARY_REQUEST_CODE.
        fragment.startActivityForResult(pickPhoto, fragment.PHOTO_LIBRARY_REQUEST_CODE)
    }

    override fun cameraPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false

        // Inserting empty ContentValues creates a new, blank image entry in external media
        // storage. Its URI is kept on the fragment so the CAMERA_REQUEST_CODE result handling
        // knows where the photo was written.
        val context = fragment.activity as AppCompatActivity?
        fragment.cameraImageURI = context!!.contentResolver
            .insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            )
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // With EXTRA_OUTPUT set, the camera writes the full-size image to that URI instead of
        // returning only a thumbnail in the result.
        takePictureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            fragment.cameraImageURI
        )

        if (wasShowingKeyboard) {
            fragment.keepMessageListHeightSameVirtualizingKeyboardOpen()
            fragment.keyboardWasOpenBefore = true
            fragment.keyboardWasOpenBeforeWithActivity = true
        }

        fragment.startActivityForResult(takePictureIntent, fragment.CAMERA_REQUEST_CODE)
    }

    override fun recordAudioPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false

        // If the permission is missing, the recorder is not opened here; what happens next depends
        // on the fragment's permission-result handling for REQUEST_RECORD_AUDIO_PERMISSION.
        val context = fragment.activity as AppCompatActivity?
        if ((ContextCompat.checkSelfPermission(
                context!!, Manifest.permission.RECORD_AUDIO
            )
                    != PackageManager.PERMISSION_GRANTED)
        ) {
            fragment.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                fragment.REQUEST_RECORD_AUDIO_PERMISSION
            )
        } else {
            fragment.presentAudioRecordingControllerWink()
        }
    }

    override fun shareCurrentLocationPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false

        // This follows the same pattern as audio: request ACCESS_FINE_LOCATION if it is missing,
        // otherwise fetch the location straight away.
        val context = fragment.activity as AppCompatActivity?
        if ((ContextCompat.checkSelfPermission(
                context!!, Manifest.permission.ACCESS_FINE_LOCATION
            )
                    != PackageManager.PERMISSION_GRANTED)
        ) {
            fragment.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                fragment.REQUEST_LOCATION_PERMISSION
            )
        } else {
            fragment.getCurrentLocation()
        }
    }

    override fun giphyPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false

        // The dialog uses a waterfall grid with the light theme.
        val gphSettings = GPHSettings(GridType.waterfall, GPHTheme.Light)
        // The order of this array sets the order of the dialog's content tabs, with recents last.
        gphSettings.mediaTypeConfig =
            arrayOf(
                GPHContentType.gif,
                GPHContentType.sticker,
                GPHContentType.text,
                GPHContentType.emoji,
                GPHContentType.recents
            )
        // Sets the content rating filter passed to the dialog to unrated.
        gphSettings.rating = RatingType.unrated

        val giphyDialog: GiphyDialogFragment =
            GiphyDialogFragment.Companion.newInstance(gphSettings, "YOUR_GIPHY_API_KEY")
        // A chosen GIF is handed to the fragment through this listener; the dialog itself does not
        // send anything.
        giphyDialog.gifSelectionListener = MessagingFragmentGifSelectionListener(
            fragment
        )

        // The dialog is attached to the activity's support fragment manager under the tag
        // "gifs_dialog".
        val context = fragment.activity as AppCompatActivity?
        giphyDialog.show(context!!.supportFragmentManager, "gifs_dialog")
    }

    override fun customTruthAskPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false

        // The extras here are the same as in sendTruthPressed, except for the added
        // isAskingCustomTruth flag.
        val intent = Intent(fragment.activity, TruthActivity::class.java)
        intent.putExtra(
            "isAskingCustomTruth",
            true
        )
        intent.putExtra("receiver_identifier", fragment.receiver_identifier)
        intent.putExtra(
            "isSending",
            true
        )
        intent.putExtra(
            "isSendingAdditionalTruth",
            true
        )
        intent.putExtra(
            "currentUserIsTruthCreator",
            fragment.currentUserIsTruthCreator()
        )
        intent.putExtra(
            "currentUserAccountIdentifier",
            fragment.currentUserAccountIdentifier
        )
        intent.putExtra(
            "theOtherPersonAccountIdentifier",
            fragment.theOtherPersonAccountIdentifier
        )
        intent.putExtra(
            "isReceiverAlsoOneOfYourAccounts",
            fragment.isReceiverAlsoOneOfYourAccounts
        )
        intent.putExtra("truth_identifier", fragment.truth_identifier)
        intent.putExtra("otherPersonName", fragment.otherPersonName)
        fragment.startActivity(intent)
    }

    /**
     * This builds the same TruthActivity intent as customTruthAskPressed but without
     * isAskingCustomTruth. It is started without a request code, so no result returns to the
     * fragment.
     */
    override fun sendTruthPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false

        val intent = Intent(fragment.activity, TruthActivity::class.java)
        intent.putExtra("receiver_identifier", fragment.receiver_identifier)
        intent.putExtra(
            "isSending",
            true
        )
        intent.putExtra(
            "isSendingAdditionalTruth",
            true
        )
        intent.putExtra(
            "currentUserIsTruthCreator",
            fragment.currentUserIsTruthCreator()
        )
        intent.putExtra(
            "currentUserAccountIdentifier",
            fragment.currentUserAccountIdentifier
        )
        intent.putExtra(
            "theOtherPersonAccountIdentifier",
            fragment.theOtherPersonAccountIdentifier
        )
        intent.putExtra(
            "isReceiverAlsoOneOfYourAccounts",
            fragment.isReceiverAlsoOneOfYourAccounts
        )
        intent.putExtra("truth_identifier", fragment.truth_identifier)
        intent.putExtra("otherPersonName", fragment.otherPersonName)
        fragment.startActivity(intent)
    }
}
