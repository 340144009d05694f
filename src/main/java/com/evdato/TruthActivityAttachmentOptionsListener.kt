/*
 * Handles the cancel button and three action buttons of a bottom sheet shown for one message
 * attachment: copy to the clipboard, save to the photo library, and share through a chooser. Each
 * handler dismisses the sheet first and then picks a branch by the kind of attachment: in-memory
 * image bytes, an image url whose text contains .jpeg, .jpg or .png, or a local sound file. For an
 * image url, the handler uses the local file path that SendMessageSingleton derives from the full
 * url when that file already exists. Otherwise Glide loads the bitmap and a target object finishes
 * the action. Failures are reported through activity.showErrorTitleMessage with a fixed title and
 * message.
 */
package com.evdato

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the sheet, the activity and the attachment for its whole life, so every button acts on the
 * attachment the sheet was opened for.
 */
class TruthActivityAttachmentOptionsListener (private val modalBottomSheet: ModalBottomSheet3Options, private val activity: TruthActivity, private val attachment: Attachment) : ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {

    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
    }

    /**
     * Copies the attachment to the clipboard as a content URI, not as raw bytes. The checks run in
     * this order: image bytes, then image url, then sound.
     */
    override fun firstBtnPressed() {
        modalBottomSheet.dismiss()
        // shared with the Glide target, which copies the image once it is loaded
        val clipboard = AtomicReference<ClipboardManager?>()
        clipboard.set(activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        // && binds tighter than ||, so non-null imageData is enough on its own. A url must be
        // non-empty and contain an extension, ignoring case. For example, "a/pic.PNG" matches,
        // while "a/clip.gif" falls through to the sound branch.
        if (attachment.imageData != null || attachment.url != "" && ((attachment.url.contains(".jpeg", true)) || (attachment.url.contains(".jpg", true)) || (attachment.url.contains(".png", true)))) {
            if (attachment.imageData != null) {
                // write the image data to the cache so it can be shared as a URI
                val cacheDirectory =
                    File(activity.cacheDir.absolutePath + "/cachedImages")
                if (!cacheDirectory.exists()) {
                    cacheDirectory.mkdir()
                }
                // The fixed name means each copy overwrites the previous cached copy.
                var cachedImagePath =
                    cacheDirectory.absolutePath + File.separator + "CopiedImage" + ".jpeg"

                var cachedImageFile = File(cachedImagePath)

                try {
                    FileOutputStream(cachedImageFile).use { fileOutput ->
                        fileOutput.write(attachment.imageData as ByteArray)
                    }
                } catch (e: Exception) {
                    activity.showErrorTitleMessage("Error", "Could not copy the image", null)
                    // Returning here leaves the clipboard untouched when the cache write fails.
                    return
                }
                // newUri looks up the MIME type of the URI through the content resolver; "URI" is
                // only the clip's label.
                val clip = ClipData.newUri(activity.contentResolver, "URI",
                    SendMessageSingleton.getInstance(activity).shareableUriGivenLocalURL(cachedImageFile.absolutePath))
                clipboard.get()!!.setPrimaryClip(clip)
            } else {
                val url = SendMessageSingleton.getInstance(activity).fullUrlGivenSubURL(attachment.url)

                // get the image locally
                val imageFile = File(
                    SendMessageSingleton.getInstance(activity)
                        .imageFileLocalPathGivenDownloadURL(url, activity)
                )
                // When a local copy exists, it is used directly and nothing is downloaded.
                if (imageFile.exists()) {
                    val clip = ClipData.newUri(activity.contentResolver, "URI",
                        SendMessageSingleton.getInstance(activity)
                            .shareableUriGivenLocalURL(imageFile.absolutePath))
                    clipboard.get()!!.setPrimaryClip(clip)
                } else { // download it, then save it to the clipboard
                    // The clipboard reference is handed to the target, which sets the clip only
                    // after the bitmap arrives. DATA caches the fetched source data rather than
                    // transformed results.
                    Glide.with(activity)
                        .asBitmap()
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(TruthActivityCopyImageTarget(activity, clipboard))
                }
            }
        } else if (attachment.soundLocalUrl != null) {
            val clip = ClipData.newUri(activity.contentResolver, "URI",
                SendMessageSingleton.getInstance(activity).shareableUriGivenLocalURL(attachment.soundLocalUrl!!))
            clipboard.get()!!.setPrimaryClip(clip)
        }
    }

    /**
     * Saves an image to the shared photo collection. A sound attachment does nothing here beyond
     * closing the sheet.
     */
    override fun secondBtnPressed() {
        modalBottomSheet.dismiss()
        if (attachment.soundLocalUrl == null) {
            if (attachment.imageData != null) { // save the image to photos
                val contentValues = ContentValues()
                // The entry is always labelled image/jpeg, whatever the bytes hold.
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // DATE_ADDED is stored in seconds while DATE_TAKEN is stored in milliseconds. For
                // example, a clock of 1,234,567 ms gives 1,234 here and 1,234,567 on the next
                // line.
                contentValues.put(
                    MediaStore.MediaColumns.DATE_ADDED,
                    System.currentTimeMillis() / 1000
                )
                contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                try {
                    val contentResolver = activity.contentResolver
                    // insert creates the empty media row. A null result means no row exists to
                    // write into, so the error is shown.
                    val uri = contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues
                    )
                    if (uri != null) {
                        val imageOutStream = contentResolver.openOutputStream(uri)
                        if (imageOutStream != null) {
                            // use closes the stream after the write, even if the write throws.
                            imageOutStream.use { it.write(attachment.imageData as ByteArray) }
                        } else {
                            activity.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                        }
                    } else {
                        activity.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                    }
                } catch (e: Exception) {
                    activity.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                }
            } else if ((attachment.url != "") && (attachment.url.contains(".jpeg", true) || attachment.url.contains(".jpg", true) || attachment.url.contains(".png", true))) {
                val url = SendMessageSingleton.getInstance(activity).fullUrlGivenSubURL(attachment.url)

                // get the image locally
                val imageFile = File(
                    SendMessageSingleton.getInstance(activity)
                        .imageFileLocalPathGivenDownloadURL(url, activity)
                )
                if (imageFile.exists()) {

                    val contentValues = ContentValues()
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    contentValues.put(
                        MediaStore.MediaColumns.DATE_ADDED,
                        System.currentTimeMillis() / 1000
                    )
                    contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                    try {
                        val contentResolver = activity.contentResolver
                        val uri = contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            contentValues
                        )
                        if (uri != null) {
                            val imageOutStream = contentResolver.openOutputStream(uri)
                            if (imageOutStream != null) {
                                // The whole local file is read into one buffer sized to its length
                                // and then written in a single call.
                                val num = imageFile.length().toInt()
                                val bytes = ByteArray(num)
                                imageOutStream.use {
                                    FileInputStream(imageFile).use { buf -> buf.read(bytes) }
                                    it.write(bytes)
                                }
                            } else {
                                activity.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                            }
                        } else {
                            activity.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                        }
                    } catch (e: Exception) {
                        activity.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                    }
                } else {
                    // When there is no local copy, the bitmap is downloaded and the target
                    // performs the save.
                    Glide.with(activity)
                        .asBitmap()
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(TruthActivitySaveImageTarget(activity))
                }
            }
        }
    }

    /**
     * Shares through a system chooser. Unlike the copy handler, it checks sound first, then image
     * url, then image bytes.
     */
    override fun thirdBtnPressed() {
        modalBottomSheet.dismiss()
        if (attachment.soundLocalUrl != null) {
            val cacheDirectory = File(activity.cacheDir.absolutePath + "/cachedAudios")
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdir()
            }
            // The fixed name means each share overwrites the previous cached audio copy. The copy
            // at the next step passes overwrite = true so this succeeds.
            var audioFullName = cacheDirectory.absolutePath + File.separator + "Audio File" + ".m4a"

            val audioFile = File(audioFullName)

            try {
                // The sound file is copied into the cache first, and the copy, not the original
                // path, is shared.
                File(attachment.soundLocalUrl!!).copyTo(audioFile, true)
            } catch (e: Exception) {
                activity.showErrorTitleMessage("Error", "Could not share the audio file", null)
                // Returning here skips the share intent when the copy fails.
                return
            }
            // share the audio file copy in the cache
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance(activity).shareableUriGivenLocalURL(audioFile.absolutePath))
                type = "audio/*"
            }
            // createChooser shows the app picker every time instead of going straight to a default
            // handler.
            val chooser = Intent.createChooser(shareIntent, "Audio file")
            activity.startActivity(chooser)
        } else if (attachment.url != "" && ((attachment.url.contains(".jpeg", true)) || (attachment.url.contains(".jpg", true)) || (attachment.url.contains(".png", true)))) {
            val url = SendMessageSingleton.getInstance(activity).fullUrlGivenSubURL(attachment.url)

            // get the image locally
            val imageFilePath = SendMessageSingleton.getInstance(activity)
                .imageFileLocalPathGivenDownloadURL(url, activity)
            // The local file is shared directly when it exists; otherwise the Glide target shares
            // the image after download.
            if (File(imageFilePath).exists()) {
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance(activity).shareableUriGivenLocalURL(imageFilePath))
                    type = "image/*"
                }
                activity.startActivity(Intent.createChooser(shareIntent, "Image"))
            } else {
                Glide.with(activity)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(TruthActivityShareImageTarget(activity))
            }
        } else if (attachment.imageData != null) {
            // write the image data to the cache so it can be shared
            val cacheDirectory = File(activity.cacheDir.absolutePath + "/cachedImages")
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdir()
            }
            // The file is named after the current time in whole seconds, so 1,234,567 ms gives
            // "1234.jpeg". Two shares within the same second write the same file.
            val currentTimeStamp = (System.currentTimeMillis() / 1000).toString()
            var cachedImagePath =
                cacheDirectory.absolutePath + File.separator + currentTimeStamp + ".jpeg"

            var cachedImageFile = File(cachedImagePath)

            try {
                FileOutputStream(cachedImageFile).use { fileOutput ->
                    fileOutput.write(attachment.imageData as ByteArray)
                }
            } catch (e: Exception) {
                activity.showErrorTitleMessage("Error", "Could not share the image", null)
                // Returning here means no chooser opens when the cached file could not be written.
                return
            }
            // share the image file copy in the cache
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance(activity).shareableUriGivenLocalURL(cachedImageFile.absolutePath))
                type = "image/*"
            }
            activity.startActivity(Intent.createChooser(shareIntent, "Image"))
        }
    }
}
