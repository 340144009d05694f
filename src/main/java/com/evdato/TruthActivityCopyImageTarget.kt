/*
 * Once Glide delivers a bitmap, this target writes it as a full-quality JPEG into a cachedImages
 * folder under the activity's cache directory. It then places a shareable content URI for that
 * file on the clipboard. The clipboard manager comes through a shared AtomicReference that must
 * hold a value before the load finishes. Every copy writes the same file name, so each copy
 * replaces the previous one.
 */
package com.evdato

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evdato.singletons.SendMessageSingleton

import java.io.File
import java.io.FileOutputStream

import java.util.concurrent.atomic.AtomicReference

class TruthActivityCopyImageTarget(private val activity:TruthActivity, private val clipboard:AtomicReference<ClipboardManager?>) : CustomTarget<Bitmap>() {
    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val cachePath = File(activity.cacheDir.absolutePath + "/cachedImages")
        if (!cachePath.exists()) {
            // If the folder cannot be created, opening the stream below throws and the catch
            // reports it.
            cachePath.mkdir()
        }
        val imageFile = File(cachePath.absolutePath + File.separator + "CopiedImage" + ".jpeg")
        try {
            FileOutputStream(imageFile).use { stream ->
                resource.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            }
        } catch (e: Exception) {
            activity.showErrorTitleMessage("Error", "Could not copy the image", null)
            // Returning here keeps the clipboard from pointing at a file that was never written.
            return
        }
        //Copy the URL of that cached image to clipboard
        val clip = ClipData.newUri(
            activity.contentResolver,
            "URI",
            SendMessageSingleton.getInstance(activity)
                .shareableUriGivenLocalURL(imageFile.absolutePath)
        )
        // The !! throws if nothing has been stored in the shared reference yet.
        clipboard.get()!!.setPrimaryClip(clip)
    }
}
