/*
 * Shows a three-option bottom sheet for an attachment in the extras list, then copies, saves or
 * shares it. Each button handler first dismisses the sheet, then picks a path by what the
 * attachment holds: a local sound path, raw image bytes, or a relative url whose text contains
 * .jpeg, .jpg or .png. Content already on the device is written or copied into the app cache or
 * MediaStore and passed on as a URI from SendMessageSingleton. Images that are not yet downloaded
 * are loaded by Glide into one of three target classes, which receive the bitmap asynchronously.
 * Failures are reported through the adapter's showErrorTitleMessage.
 */
package com.evdato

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
import kotlin.io.copyTo

/**
 * Implements the function type (Attachment) -> Unit, so an instance can be passed wherever a click
 * callback taking an attachment is expected. The fragment supplies the activity, resolver and
 * startActivity, and the adapter is used for error messages.
 */
internal class ExtrasAdapterAttachmentShareClickListener(private val extrasFragmentInstance: ExtrasFragment, private val adapter: ExtrasAdapter) :
    (Attachment) -> Unit {

    /**
     * Builds a fresh sheet on every call and configures it inside apply before showing it. The
     * only state left behind between calls is the files written into the cache directories.
     */
    override fun invoke(attachment: Attachment) {
        ModalBottomSheet3Options().apply {
            firstOptionTitle = "Copy"
            // Audio gets a different label for the second option, but the next block hides that
            // option for audio, so only Copy and Share stay visible for it.
            secondOptionTitle = if (attachment.soundLocalUrl != null) "Save to Files" else "Save to Photos"
            thirdOptionTitle = "Share"

            if (attachment.soundLocalUrl != null) {
                hideSecondOption = true
            }

            // Each handler below captures the attachment passed to invoke and calls dismiss before
            // doing any work, so the sheet closes even when a later step fails or returns early.
            bottomSheetOnClickListener = object : ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {

                override fun cancelBtnPressed() {
                    dismiss() //This dismisses the modal bottom sheet
                }

                override fun firstBtnPressed() {

                    dismiss()

                    // Clipboard that receives the copied image or audio
                    val clipboard = AtomicReference<ClipboardManager?>(
                        extrasFragmentInstance.activity!!.getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager
                    )

                    // Because && binds tighter than ||, this reads as imageData != null || (url is
                    // non-empty && url contains an image extension). The extension test is a
                    // case-insensitive substring match, so a url such as "pics/a.JPG?x=1" also
                    // counts. Image content is checked before the sound path, so image bytes win
                    // when both are set.
                    if (attachment.imageData != null || attachment.url != "" && (attachment.url.contains(".jpeg", true) || attachment.url.contains(".jpg", true) || attachment.url.contains(
                            ".png",
                            true
                        ))
                    ) {//It's an image in memory or an image url, then copy it to clipboard
                        if (attachment.imageData != null) {//If the image exists locally as ByteArray, then get it from there
                            // Bytes are always written to the fixed name CopiedImage.jpeg under
                            // cache/cachedImages, so each copy overwrites the file that the
                            // previous clip pointed at.
                            val cacheDir =
                                File(extrasFragmentInstance.activity!!.cacheDir!!.absolutePath + "/cachedImages")//For caching images
                            // mkdir creates only one level, which is enough because the parent is
                            // the activity's cache directory.
                            if (!cacheDir.exists())
                                cacheDir.mkdir()
                            val wantedCopiedImagePath =
                                cacheDir.absolutePath + File.separator + "CopiedImage.jpeg"//Image path and name
                            val copiedImage = File(wantedCopiedImagePath)

                            // On a write failure the error is shown and the handler returns before
                            // setClip, so the clipboard keeps whatever it held before.
                            try {
                                FileOutputStream(copiedImage).use {
                                    it.write(attachment.imageData as ByteArray)
                                }
                            } catch (e: Exception) {
                                adapter.showErrorTitleMessage("Error", "Could not copy the image", null)
                                return
                            }
                            // The clip carries a URI rather than the bytes; the ContentResolver is
                            // passed so ClipData can look up the MIME types for that URI.
                            val clip =
                                android.content.ClipData.newUri(
                                    extrasFragmentInstance.activity!!.contentResolver,
                                    "URI",
                                    SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                        .shareableUriGivenLocalURL(copiedImage.absolutePath)
                                )
                            clipboard.get()!!.setPrimaryClip(clip)
                        } else {//The image does not exist as ByteArray, so look for it on storage or load it from the internet.
                            // The stored url is relative. It is expanded to a full URL, and that
                            // full URL is mapped to the local path where a downloaded copy of the
                            // image would be kept.
                            val imageUrl = SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                .fullUrlGivenSubURL(attachment.url)
                            val imagePath =
                                SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                    .imageFileLocalPathGivenDownloadURL(
                                        imageUrl,
                                        extrasFragmentInstance.activity!!
                                    )

                            val imageOnStorage = File(imagePath)

                            // If the downloaded file exists it is put on the clipboard straight
                            // from disk. Otherwise Glide loads the full URL as a Bitmap, caching
                            // the original data on disk (DiskCacheStrategy.DATA), and the
                            // clipboard holder is handed to the target.
                            if (imageOnStorage.exists()) {
                                val clip =
                                    android.content.ClipData.newUri(
                                        extrasFragmentInstance.activity!!.contentResolver,
                                        "URI",
                                        SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                            .shareableUriGivenLocalURL(imageOnStorage.absolutePath)
                                    )
                                clipboard.get()!!.setPrimaryClip(clip)
                            } else
                                Glide.with(extrasFragmentInstance.activity!!)
                                    .asBitmap()
                                    .load(imageUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .into(ExtrasAdapterCopyImageTarget(extrasFragmentInstance, adapter, clipboard))
                        }
                    } else if (attachment.soundLocalUrl != null) {
                        // Audio is put on the clipboard by its existing local path, with no cache
                        // copy. An attachment with no bytes, no image url and no sound path falls
                        // through every branch and nothing is copied.
                        val clip =
                            android.content.ClipData.newUri(
                                extrasFragmentInstance.activity!!.contentResolver,
                                "URI",
                                SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                    .shareableUriGivenLocalURL(attachment.soundLocalUrl!!)
                            )
                        clipboard.get()!!.setPrimaryClip(clip)
                    }
                }

                override fun secondBtnPressed() {


                    dismiss()

                    // Only images are saved. For audio this handler does nothing after dismissing,
                    // which matches the hidden second option.
                    if (attachment.soundLocalUrl == null) {
                        if (attachment.imageData != null) {
                            // Both save branches build the same three columns: MIME type
                            // image/jpeg, DATE_ADDED in seconds and DATE_TAKEN in milliseconds.
                            // For example, a clock of 1,700,000,000,123 ms gives DATE_ADDED
                            // 1,700,000,000 and DATE_TAKEN 1,700,000,000,123.
                            val values = ContentValues()
                            values.put(
                                MediaStore.Images.ImageColumns.MIME_TYPE,
                                "image/jpeg"
                            )
                            values.put(
                                MediaStore.Images.Media.DATE_ADDED,
                                System.currentTimeMillis() / 1000
                            )
                            values.put(
                                MediaStore.Images.Media.DATE_TAKEN,
                                System.currentTimeMillis()
                            )

                            try {
                                extrasFragmentInstance.activity!!.also {
                                    val resolver = it.contentResolver
                                    // insert creates a new row under external images and returns
                                    // its URI or null. The bytes are then written through an
                                    // output stream opened on that URI.
                                    val uri = resolver.insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        values
                                    )
                                    // A null row URI, a null stream and any thrown exception all
                                    // lead to the same error message.
                                    if (uri != null) {

                                        val stream = resolver.openOutputStream(uri)
                                        if (stream != null) {
                                            // use closes the stream after writing, even if write
                                            // throws; a throw then reaches the outer catch.
                                            stream.use { it.write(attachment.imageData as ByteArray) }
                                        } else {
                                            adapter.showErrorTitleMessage(
                                                "Error",
                                                "Could not save the image to photos",
                                                null
                                            )
                                        }
                                    } else {
                                        adapter.showErrorTitleMessage(
                                            "Error",
                                            "Could not save the image to photos",
                                            null
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                adapter.showErrorTitleMessage(
                                    "Error",
                                    "Could not save the image to photos",
                                    null
                                )
                            }
                        } else if (attachment.url != "") {
                            // Image urls are matched by extension, as in Copy. A non-empty url
                            // without one of these extensions matches no branch, so nothing is
                            // saved.
                            if (attachment.url.contains(
                                    ".jpeg",
                                    true
                                ) || attachment.url.contains(".jpg", true) || attachment.url.contains(
                                    ".png",
                                    true
                                )
                            ) {//It's an image url, then save it to photos

                                val imageUrl = SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                    .fullUrlGivenSubURL(attachment.url)
                                val imagePath =
                                    SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                        .imageFileLocalPathGivenDownloadURL(
                                            imageUrl,
                                            extrasFragmentInstance.activity!!
                                        )

                                val imageOnStorage = File(imagePath)

                                // If the downloaded file exists, its bytes are copied into a new
                                // MediaStore row. Otherwise Glide loads the full URL and
                                // ExtrasAdapterSaveImageTarget receives the bitmap.
                                if (imageOnStorage.exists()) {
                                    val values = ContentValues()
                                    values.put(
                                        MediaStore.Images.ImageColumns.MIME_TYPE,
                                        "image/jpeg"
                                    )
                                    values.put(
                                        MediaStore.Images.Media.DATE_ADDED,
                                        System.currentTimeMillis() / 1000
                                    )
                                    values.put(
                                        MediaStore.Images.Media.DATE_TAKEN,
                                        System.currentTimeMillis()
                                    )

                                    try {
                                        extrasFragmentInstance.activity!!.also {
                                            val resolver = it.contentResolver
                                            val uri = resolver.insert(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                values
                                            )
                                            if (uri != null) {

                                                val stream = resolver.openOutputStream(uri)
                                                if (stream != null) {

                                                    // The buffer is sized to the file's length and
                                                    // filled by a single read call before being written
                                                    // to the MediaStore stream, so the whole image is
                                                    // held in memory at once.
                                                    val inputAsByteArray = ByteArray(imageOnStorage.length().toInt())
                                                    // The file stream is opened and closed inside the
                                                    // output stream's use block, so both streams are
                                                    // closed before the handler returns.
                                                    stream.use {
                                                        FileInputStream(imageOnStorage).use { fileInputStream ->
                                                            fileInputStream.read(inputAsByteArray)
                                                        }

                                                        it.write(inputAsByteArray)
                                                    }
                                                } else {
                                                    adapter.showErrorTitleMessage(
                                                        "Error",
                                                        "Could not save the image to photos",
                                                        null
                                                    )
                                                }
                                            } else {
                                                adapter.showErrorTitleMessage(
                                                    "Error",
                                                    "Could not save the image to photos",
                                                    null
                                                )
                                            }
                                        }
                                    } catch (e: Exception) {
                                        adapter.showErrorTitleMessage(
                                            "Error",
                                            "Could not save the image to photos",
                                            null
                                        )
                                    }
                                } else
                                    Glide.with(extrasFragmentInstance.activity!!)
                                        .asBitmap()
                                        .load(imageUrl)
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .into(ExtrasAdapterSaveImageTarget(extrasFragmentInstance, adapter))
                            }
                        }
                    }
                }

                override fun thirdBtnPressed() {

                    dismiss()

                    if (attachment.soundLocalUrl != null) {//Sound already saved
                        // The audio is copied to the fixed name "Audio File.m4a" under
                        // cache/cachedAudios, overwriting any earlier copy because copyTo is
                        // called with overwrite set to true. The shared URI therefore points at
                        // this name rather than at the original path.
                        val audioCacheDir =
                            File(extrasFragmentInstance.activity!!.cacheDir!!.absolutePath + "/cachedAudios")//For caching audios

                        if (!audioCacheDir.exists())
                            audioCacheDir.mkdir()
                        val wantedNewFilePath =
                            audioCacheDir.absolutePath + File.separator + "Audio File.m4a"//Audio extension saved name
                        val newFile = File(wantedNewFilePath)
                        // If the copy fails, for example because the source file is missing, the
                        // error is shown and the handler returns without sharing.
                        try {
                            File(attachment.soundLocalUrl!!).copyTo(newFile, true)
                        } catch (e: Exception) {
                            adapter.showErrorTitleMessage("Error", "Could not share the audio file", null)
                            return
                        }

                        // Sends the single file as EXTRA_STREAM with a wildcard audio type.
                        // createChooser shows an app picker titled "Audio file" on each share, and
                        // it is started from the fragment.
                        val i = Intent()
                        i.action = (Intent.ACTION_SEND)
                        i.putExtra(
                            Intent.EXTRA_STREAM,
                            SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                .shareableUriGivenLocalURL(newFile.absolutePath)
                        )
                        i.type = ("audio/*")
                        val chooser = Intent.createChooser(i, "Audio file")
                        extrasFragmentInstance.startActivity(chooser)
                    } else {
                        // Unlike Copy, the image url is checked before imageData here, so an
                        // attachment that has both an image url and bytes is shared by the url
                        // path.
                        if (attachment.url != "" && (attachment.url.contains(
                                ".jpeg",
                                true
                            ) || attachment.url.contains(".jpg", true) || attachment.url.contains(
                                ".png",
                                true
                            ))
                        ) {//It's an image url, then share it

                            val imageUrl = SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                .fullUrlGivenSubURL(attachment.url)
                            val imagePath =
                                SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                    .imageFileLocalPathGivenDownloadURL(
                                        imageUrl,
                                        extrasFragmentInstance.activity!!
                                    )

                            val imageOnStorage = File(imagePath)

                            // An image that has already been downloaded is shared from its local
                            // path. Otherwise Glide loads the full URL and
                            // ExtrasAdapterShareImageTarget receives the bitmap.
                            if (imageOnStorage.exists()) {

                                val i = Intent()
                                i.action = (Intent.ACTION_SEND)
                                i.putExtra(
                                    Intent.EXTRA_STREAM,
                                    SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                        .shareableUriGivenLocalURL(imagePath)
                                )
                                i.type = ("image/*")
                                extrasFragmentInstance.startActivity(Intent.createChooser(i, "Image"))
                            } else
                                Glide.with(extrasFragmentInstance.activity!!)
                                    .asBitmap()
                                    .load(imageUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .into(ExtrasAdapterShareImageTarget(extrasFragmentInstance, adapter))
                        } else {
                            // Reached only when the url is empty or has no image extension. If
                            // there are no bytes either, nothing is shared.
                            if (attachment.imageData != null) {

                                val cacheDir =
                                    File(extrasFragmentInstance.activity!!.cacheDir!!.absolutePath + "/cachedImages")//For caching images
                                if (!cacheDir.exists())
                                    cacheDir.mkdir()
                                // The name is the current time in whole seconds. For example,
                                // 1,700,000,000,123 ms becomes 1700000000.jpeg, so two shares
                                // within the same second write to the same file. Files written
                                // here are not deleted by this code.
                                val wantedNewFilePath = cacheDir.absolutePath +
                                        File.separator + "${System.currentTimeMillis() / 1000}.jpeg"//Image path and name
                                val newFile = File(wantedNewFilePath)

                                try {
                                    FileOutputStream(newFile).use {
                                        it.write(attachment.imageData as ByteArray)
                                    }
                                } catch (e: Exception) {
                                    adapter.showErrorTitleMessage("Error", "Could not share the image", null)
                                    return
                                }
                                val i = Intent()
                                i.action = (Intent.ACTION_SEND)
                                i.putExtra(
                                    Intent.EXTRA_STREAM,
                                    SendMessageSingleton.getInstance(extrasFragmentInstance.activity!!)
                                        .shareableUriGivenLocalURL(newFile.absolutePath)
                                )
                                i.type = ("image/*")
                                extrasFragmentInstance.startActivity(Intent.createChooser(i, "Image"))
                            }
                        }
                    }
                }
            }
            // Called last, after the titles, the hidden flag and the listener have been set inside
            // apply. It uses the activity's support fragment manager with the tag
            // ModalBottomSheet, and the !! throws if the fragment is no longer attached to an
            // activity.
            show(extrasFragmentInstance.activity!!.supportFragmentManager, "ModalBottomSheet")
        }
    }
}
