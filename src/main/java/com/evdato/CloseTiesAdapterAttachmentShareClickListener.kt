/*
 * Shows a three-option bottom sheet (Copy, Save, Share) for one chat attachment and carries out
 * the option the user picks. An attachment is handled as audio when `soundLocalUrl` is set. It is
 * handled as an image when it has in-memory `imageData`, or when its `url` names a .jpeg/.jpg/.png
 * file. For a URL image, `SendMessageSingleton` turns the sub-URL into a full URL and then into a
 * local download path. If that file is missing, Glide fetches the image and a
 * `CloseTiesAdapter*ImageTarget` finishes the action later. Files written for copy or share go
 * under the activity's cache directory, are exposed through `shareableUriGivenLocalURL`, and every
 * failure is reported through `adapter.showErrorTitleMessage`.
 */
package com.evdato

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.singletons.SendMessageSingleton

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * Implements the Kotlin function type, so an instance can be passed directly wherever an
 * `(Attachment) -> Unit` callback is expected. The activity supplies the context, clipboard,
 * content resolver and fragment manager. The adapter only displays errors.
 */
internal class CloseTiesAdapterAttachmentShareClickListener constructor(private val closeTiesActivity: AppCompatActivity, private val adapter: CloseTiesAdapter): (Attachment) -> Unit {

    override fun invoke(attachItem: Attachment) {
        val modalBottomSheetOptions = ModalBottomSheet3Options()
        modalBottomSheetOptions.firstOptionTitle = "Copy"

        // Audio gets a "Save to Files" title, but the second option is flagged hidden just below,
        // so the title only shows up for images.
        val secondOptionTitle = if (attachItem.soundLocalUrl != null) {
            "Save to Files"
        }
        else {
            "Save to Photos"
        }
        modalBottomSheetOptions.secondOptionTitle = secondOptionTitle
        modalBottomSheetOptions.thirdOptionTitle = "Share"

        if (attachItem.soundLocalUrl != null) {
            modalBottomSheetOptions.hideSecondOption = true
        }

        // The listener must be assigned before `show` at the end of `invoke`. Each handler
        // dismisses the sheet first, so the sheet closes even when the action later fails or runs
        // asynchronously.
        modalBottomSheetOptions.bottomSheetOnClickListener = object : ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
            override fun firstBtnPressed() {
                modalBottomSheetOptions.dismiss()
                // The clipboard is wrapped in an `AtomicReference` so the same holder can be
                // handed to the Glide copy target, which sets the clip after the download
                // finishes.
                val clipboard = AtomicReference<ClipboardManager?>(closeTiesActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)

                val url = attachItem.url

                // `&&` binds tighter than `||`, so this reads as `imageData != null || (url not
                // empty && url contains an image extension)`. For example, url "pics/A.PNG" with
                // no `imageData` matches because the check ignores case. An audio attachment with
                // an empty url and no `imageData` falls through to the sound branch.
                if (attachItem.imageData != null || url != "" && (url.contains(".jpeg", ignoreCase = true) || url.contains(".jpg", ignoreCase = true) || url.contains(".png", ignoreCase = true))) {
                    val imageData = attachItem.imageData
                    if (imageData != null) {
                        // `mkdir` creates only this one level, which works because `cacheDir`
                        // already exists.
                        val cachedImagesPath = closeTiesActivity.cacheDir.absolutePath + "/cachedImages"
                        val cachedImages = File(cachedImagesPath)
                        if (!cachedImages.exists()) {
                            cachedImages.mkdir()
                        }

                        // The fixed name means each copy overwrites the previous copied image, so
                        // the clipboard URI always points at the latest bytes written here.
                        val destinationFile = File(cachedImages.absolutePath + File.separator + "CopiedImage.jpeg")

                        try {
                            FileOutputStream(destinationFile).use { copiedImageFileOutputStream ->
                                copiedImageFileOutputStream.write(imageData as ByteArray)
                            }
                        } catch (e: Exception) {
                            // A write failure returns before touching the clipboard, so the
                            // clipboard keeps its previous content.
                            adapter.showErrorTitleMessage("Error", "Could not copy the image", null)
                            return
                        }

                        // The content resolver lets `ClipData` look up the MIME type of the
                        // content URI; "URI" is only the clip's label.
                        val clip = ClipData.newUri(closeTiesActivity.contentResolver, "URI", SendMessageSingleton.getInstance(closeTiesActivity).shareableUriGivenLocalURL(destinationFile!!.absolutePath))

                        clipboard.get()!!.setPrimaryClip(clip)
                    }
                    else {
                        // The full URL is both the download address and the key that yields the
                        // local path where a downloaded copy is expected.
                        val fullURL = SendMessageSingleton.getInstance(closeTiesActivity).fullUrlGivenSubURL(url)
                        val imageFile = File(SendMessageSingleton.getInstance(closeTiesActivity).imageFileLocalPathGivenDownloadURL(fullURL, closeTiesActivity))
                        if (imageFile.exists()) {
                            val clip = ClipData.newUri(closeTiesActivity.contentResolver, "URI", SendMessageSingleton.getInstance(closeTiesActivity).shareableUriGivenLocalURL(imageFile.absolutePath))

                            clipboard.get()!!.setPrimaryClip(clip)
                        }
                        else {
                            // Glide downloads the image and keeps it in its disk cache
                            Glide.with(closeTiesActivity).asBitmap().load(fullURL).diskCacheStrategy(DiskCacheStrategy.DATA).into(
                                CloseTiesAdapterCopyImageTarget(closeTiesActivity, adapter, clipboard)
                            )
                        }
                    }
                }
                else if (attachItem.soundLocalUrl != null) {
                    // This branch is reached only when the attachment is not an image. An
                    // attachment that matches neither case copies nothing and shows no error.
                    val clip = ClipData.newUri(closeTiesActivity.contentResolver, "URI", SendMessageSingleton.getInstance(closeTiesActivity).shareableUriGivenLocalURL(attachItem.soundLocalUrl!!))

                    clipboard.get()!!.setPrimaryClip(clip)

                }
            }

            // Audio attachments do nothing here, which matches the option being hidden for them.
            override fun secondBtnPressed() {
                modalBottomSheetOptions.dismiss()
                // Here `imageData` wins over `url` when both are present, whereas Share checks
                // `url` first.
                if (attachItem.soundLocalUrl == null) {
                    val imageData = attachItem.imageData
                    val url = attachItem.url

                    if (imageData != null) {
                        // `DATE_ADDED` is in seconds and `DATE_TAKEN` in milliseconds; for
                        // example, 5,432 ms stores 5 and 5432.
                        val contentValues = ContentValues()
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                        contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

                        try {
                            val contentResolver = closeTiesActivity.contentResolver
                            // `insert` creates a new entry in the shared images collection. A null
                            // URI, a null output stream and any thrown exception all show the same
                            // error message.
                            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                            if (uri != null) {
                                val ostream = contentResolver.openOutputStream(uri)
                                if (ostream != null) {
                                    ostream.use { it.write(imageData as ByteArray) }
                                }
                                else {
                                    adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                                }
                            }
                            else {
                                adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                            }
                        } catch (e: Exception) {
                            adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                        }
                    }
                    else if (url != "" && (url.contains(".jpeg", ignoreCase = true) || url.contains(".jpg", ignoreCase = true) || url.contains(".png", ignoreCase = true))) {
                        val fullURL = SendMessageSingleton.getInstance(closeTiesActivity).fullUrlGivenSubURL(url)
                        val downloadedAttachmentImageFilePath = SendMessageSingleton.getInstance(closeTiesActivity).imageFileLocalPathGivenDownloadURL(fullURL, closeTiesActivity)
                        val imageFile = File(downloadedAttachmentImageFilePath)

                        if (imageFile.exists()) {
                            val contentValues = ContentValues()
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                            contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

                            try {
                                val contentResolver = closeTiesActivity.contentResolver
                                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                                if (uri != null) {
                                    val ostream = contentResolver.openOutputStream(uri)
                                    if (ostream != null) {
                                        // The buffer is sized from `imageFile.length()` converted
                                        // to `Int`, and the whole file is read into it with one
                                        // `read` call before being written out.
                                        val fileByteArray = ByteArray(imageFile.length().toInt())

                                        // The file is read inside `ostream.use`, so the MediaStore
                                        // output stream is closed even if the read throws.
                                        ostream.use {
                                            FileInputStream(imageFile).use { fileInputStream ->
                                                fileInputStream.read(fileByteArray)
                                            }

                                            it.write(fileByteArray)
                                        }
                                    }
                                    else {
                                        adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                                    }
                                }
                                else {
                                    adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                                }
                            } catch (e: Exception) {
                                adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                            }
                        }
                        else {
                            // When the image has not been downloaded yet, saving happens
                            // asynchronously inside the Glide target.
                            Glide.with(closeTiesActivity).asBitmap().load(fullURL).diskCacheStrategy(DiskCacheStrategy.DATA).into(
                                CloseTiesAdapterSaveImageTarget(closeTiesActivity, adapter)
                            )
                        }
                    }
                }
            }

            override fun thirdBtnPressed() {
                modalBottomSheetOptions.dismiss()
                val soundLocalUrl = attachItem.soundLocalUrl
                val url = attachItem.url
                val imageData = attachItem.imageData
                // The checks run in order audio, then URL image, then `imageData`. An attachment
                // with both a matching `url` and `imageData` therefore shares the downloaded file,
                // not the in-memory bytes.
                if (soundLocalUrl != null) {

                    val cachedAudiosPath = closeTiesActivity.cacheDir.absolutePath + "/cachedAudios"
                    val cachedAudios = File(cachedAudiosPath)
                    if (!cachedAudios.exists()) {
                        cachedAudios.mkdir()
                    }

                    // A fixed name plus `overwrite = true` means each audio share replaces the
                    // previous copy. `copyTo` throws if the source file is missing, and that case
                    // is caught below.
                    val destinationFile = File(cachedAudios.absolutePath + File.separator + "Audio File.m4a")
                    val sourceFile = File(soundLocalUrl)
                    try {
                        sourceFile.copyTo(destinationFile, overwrite = true)
                    } catch (e: Exception) {
                        adapter.showErrorTitleMessage("Error", "Could not share the audio file", null)
                        return
                    }

                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance(closeTiesActivity).shareableUriGivenLocalURL(destinationFile!!.absolutePath))
                        type = "audio/*"
                    }

                    val shareIntent = Intent.createChooser(sendIntent, "Audio file")
                    closeTiesActivity.startActivity(shareIntent)
                }
                else if (url != "" && (url.contains(".jpeg", ignoreCase = true) || url.contains(".jpg", ignoreCase = true) || url.contains(".png", ignoreCase = true))) {
                    val fullURL = SendMessageSingleton.getInstance(closeTiesActivity).fullUrlGivenSubURL(url)
                    val downloadedAttachmentImageFilePath = SendMessageSingleton.getInstance(closeTiesActivity).imageFileLocalPathGivenDownloadURL(fullURL, closeTiesActivity)
                    val imageFile = File(downloadedAttachmentImageFilePath)

                    if (imageFile.exists()) {
                        val sendIntent: Intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance(closeTiesActivity).shareableUriGivenLocalURL(downloadedAttachmentImageFilePath))
                            type = "image/*"
                        }

                        val shareIntent = Intent.createChooser(sendIntent, "Image")
                        closeTiesActivity.startActivity(shareIntent)
                    }
                    else {
                        // Glide downloads the image and keeps it in its disk cache
                        Glide.with(closeTiesActivity).asBitmap().load(fullURL).diskCacheStrategy(DiskCacheStrategy.DATA).into(
                            CloseTiesAdapterShareImageTarget(closeTiesActivity, adapter)
                        )
                    }
                }
                else if (imageData != null) {
                    val cachedImagesPath = closeTiesActivity.cacheDir.absolutePath + "/cachedImages"
                    val cachedImages = File(cachedImagesPath)
                    if (!cachedImages.exists()) {
                        cachedImages.mkdir()
                    }

                    // The file name is the current time in whole seconds, for example 5,432 ms
                    // gives "5.jpeg". Two shares within the same second therefore write to the
                    // same file.
                    val timeStampSeconds = (System.currentTimeMillis() / 1000).toString()
                    val destinationFile = File(cachedImages.absolutePath + File.separator + timeStampSeconds + ".jpeg")

                    try {
                        FileOutputStream(destinationFile).use { copiedImageFileOutputStream ->
                            copiedImageFileOutputStream.write(imageData as ByteArray)
                        }
                    } catch (e: Exception) {
                        adapter.showErrorTitleMessage("Error", "Could not share the image", null)
                        return
                    }

                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance(closeTiesActivity).shareableUriGivenLocalURL(destinationFile!!.absolutePath))
                        type = "image/*"
                    }

                    val shareIntent = Intent.createChooser(sendIntent, "Image")
                    closeTiesActivity.startActivity(shareIntent)
                }
            }

            // Cancel only closes the sheet; nothing is copied, saved or shared.
            override fun cancelBtnPressed() {
                modalBottomSheetOptions.dismiss()
            }
        }

        // The sheet is shown through the activity's `supportFragmentManager` under the tag
        // "ModalBottomSheet".
        modalBottomSheetOptions.show(closeTiesActivity.supportFragmentManager, "ModalBottomSheet")
    }
}
