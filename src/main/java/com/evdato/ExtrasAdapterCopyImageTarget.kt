/*
 * Caches a loaded bitmap as a JPEG and places a content URI for it on the clipboard. Glide calls
 * onResourceReady once the bitmap is decoded. That method writes the file under the activity's
 * cache directory and then sets the clip. Write failures are reported through the adapter's error
 * dialog and stop before the clipboard is touched.
 */
package com.evdato

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

class ExtrasAdapterCopyImageTarget(
    private val extrasFragmentInstance: ExtrasFragment,
    private val adapter: ExtrasAdapter,
    private val clipboard: AtomicReference<ClipboardManager?>
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The folder is shared with the share target, which writes into the same cachedImages
        // directory; mkdir only creates this last level, since cacheDir already exists.
        val directory = File(
            (extrasFragmentInstance.activity as AppCompatActivity).cacheDir.absolutePath + "/cachedImages"
        )
        if (!directory.exists()) {
            directory.mkdir()
        }
        // The fixed name means every copy overwrites the previous cached image, so only one copied
        // image is ever kept on disk.
        val path = directory.absolutePath + File.separator + "CopiedImage" + ".jpeg"
        val imageFile = File(path)
        try {
            // use closes the stream even if compress throws; quality 100 is the maximum JPEG
            // quality.
            FileOutputStream(imageFile).use { outputStream ->
                resource.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            }
        } catch (e: Exception) {
            adapter.showErrorTitleMessage("Error", "Could not copy the image", null)
            // Returning here keeps a URI to a missing or partial file off the clipboard.
            return
        }

        // Copy a shareable URI of the cached image to the clipboard
        val clip =
            ClipData.newUri((extrasFragmentInstance.activity as AppCompatActivity).contentResolver, "URI",
                SendMessageSingleton.getInstance(extrasFragmentInstance.activity as AppCompatActivity).shareableUriGivenLocalURL(imageFile.absolutePath))
        // The holder must already contain a ClipboardManager; a null reference throws here.
        clipboard.get()!!.setPrimaryClip(clip)

        return
    }
    override fun onLoadCleared(placeholder: Drawable?) {}
}
