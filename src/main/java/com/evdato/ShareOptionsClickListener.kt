/*
 * A bottom sheet listener whose buttons copy, save or share an attachment, handling gifs, sound
 * files and images differently. Gifs are passed as their URL text. Sounds are passed as a content
 * URI for their local file. Images go through withImageFile, which uses the cached file or first
 * downloads it with Glide and writes it to disk. Each button dismisses the sheet first. Failures
 * are shown through the fragment's error dialog.
 */
package com.evdato

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.io.FileOutputStream

// Copy / Save to Photos / Share sheet of an attachment or status image shown full screen in the conversation details.
class ShareOptionsClickListener(private val modalBottomSheet: ModalBottomSheet3Options, private val fragment: MessagingDetailFragment, private val attachment: Attachment) :
    ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
    /**
     * A getter, so the fragment's current activity is read on every use; it throws if the fragment
     * is detached, because the cast is not nullable.
     */
    private val activity get() = fragment.activity as AppCompatActivity
    private val sendMessageSingleton get() = SendMessageSingleton.getInstance(activity)

    // Hands the cached image file to action, downloading it first when it is not cached yet.
    private fun withImageFile(action: (File) -> Unit) {
        val url = attachment.url
        // Sub-URLs listed in the fragment's file_urls are resolved together with its
        // truth_identifier; any other URL is resolved by the one-argument overload.
        val downloadURL = if (url in fragment.file_urls) sendMessageSingleton.fullUrlGivenSubURL(url, fragment.truth_identifier) else sendMessageSingleton.fullUrlGivenSubURL(url)
        val file = File(sendMessageSingleton.imageFileLocalPathGivenDownloadURL(downloadURL, activity))
        // A cached file runs the action right away and synchronously; otherwise the action runs
        // later in a Glide callback, or never if the download fails.
        if (file.exists()) return action(file)
        // DiskCacheStrategy.DATA keeps the original downloaded bytes in Glide's cache, so a
        // repeated request can skip the network.
        Glide.with(activity).asBitmap().load(downloadURL).diskCacheStrategy(DiskCacheStrategy.DATA).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                file.parentFile?.mkdirs()
                try {
                    // The bitmap is re-encoded as JPEG at quality 100, so the file holds a fresh
                    // encoding rather than the downloaded bytes.
                    FileOutputStream(file).use { resource.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                } catch (e: Exception) {
                    // A partly written file is deleted, so the exists check does not treat it as
                    // cached on the next press.
                    file.delete()
                    return onLoadFailed(null)
                }
                action(file)
            }

            // The target is not tied to any view, so there is nothing to release when the load is
            // cleared.
            override fun onLoadCleared(placeholder: Drawable?) {}

            override fun onLoadFailed(errorDrawable: Drawable?) {
                fragment.showErrorTitleMessage("Error", "Could not download the image", null)
            }
        })
    }

    /**
     * Turns a local path into a URI that other apps can read, for the clipboard and for share
     * intents.
     */
    private fun uriOf(file: File) = sendMessageSingleton.shareableUriGivenLocalURL(file.absolutePath)

    /**
     * Builds an ACTION_SEND intent of the given MIME type, lets the caller add its extra, and
     * opens the chooser with the title.
     */
    private fun share(type: String, title: String, putExtra: (Intent) -> Intent) =
        fragment.startActivity(Intent.createChooser(putExtra(Intent(Intent.ACTION_SEND).setType(type)), title))

    override fun firstBtnPressed() {
        modalBottomSheet.dismiss()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipOf = { file: File -> ClipData.newUri(activity.contentResolver, "URI", uriOf(file)) }
        when {
            // Gifs are checked first, so a gif that also has a sound path is copied as its URL
            // text.
            attachment.isGif == true -> clipboard.setPrimaryClip(ClipData.newPlainText("Copied text", attachment.gifUrlString))
            // The !! depends on soundLocalUrl not changing after the null check on the same line.
            attachment.soundLocalUrl != null -> clipboard.setPrimaryClip(clipOf(File(attachment.soundLocalUrl!!)))
            else -> withImageFile { clipboard.setPrimaryClip(clipOf(it)) }
        }
    }

    override fun secondBtnPressed() {
        modalBottomSheet.dismiss()
        // Saving to Photos applies only to still images; for sounds and gifs the button just
        // closes the sheet.
        if (attachment.soundLocalUrl != null || attachment.isGif == true) return
        withImageFile { file ->
            try {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // MediaStore DATE_ADDED is in seconds, which is why the milliseconds are divided
                // by 1000.
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                // A null URI from insert, or a null stream, throws on !! and ends in the error
                // dialog below.
                val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                activity.contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
            } catch (e: Exception) {
                fragment.showErrorTitleMessage("Error", "Could not save the image to photos", null)
            }
        }
    }

    override fun thirdBtnPressed() {
        modalBottomSheet.dismiss()
        when {
            attachment.isGif == true -> share("text/*", "Gif") { it.putExtra(Intent.EXTRA_TEXT, attachment.gifUrlString) }
            attachment.soundLocalUrl != null -> {
                val copy = try {
                    // The sound is copied under a fixed name in cachedAudios, replacing any
                    // earlier copy, so the receiving app sees a plain file name.
                    File(attachment.soundLocalUrl!!).copyTo(File(activity.cacheDir, "cachedAudios/Audio File.m4a"), true)
                } catch (e: Exception) {
                    // A failed copy shows the error and returns from the whole method, so the
                    // share sheet never opens.
                    return fragment.showErrorTitleMessage("Error", "Could not share the audio file", null)
                }
                share("audio/*", "Audio file") { it.putExtra(Intent.EXTRA_STREAM, uriOf(copy)) }
            }
            else -> withImageFile { file -> share("image/*", "Image") { it.putExtra(Intent.EXTRA_STREAM, uriOf(file)) } }
        }
    }

    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
    }
}
