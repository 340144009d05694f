/*
 * Writes a loaded bitmap to a JPEG in the cache folder and opens the system share sheet with a
 * content URI for it. Glide calls onResourceReady once the bitmap is decoded. A failed write shows
 * an error through the adapter and returns before any intent is built.
 */
package com.evdato

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.io.FileOutputStream

class ExtrasAdapterShareImageTarget(
    private val extrasFragmentInstance: ExtrasFragment,
    private val adapter: ExtrasAdapter
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val directory = File(
            (extrasFragmentInstance.activity as AppCompatActivity).cacheDir.absolutePath + "/cachedImages"
        )
        if (!directory.exists()) {
            directory.mkdir()
        }
        // The name uses seconds, so 1700000000123 ms gives 1700000000.jpeg. Two shares within the
        // same second write to the same file.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val path = directory.absolutePath + File.separator + timestamp + ".jpeg"
        val imageFile = File(path)
        try {
            FileOutputStream(imageFile).use { outputStream ->
                resource.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            }
        } catch (e: Exception) {
            adapter.showErrorTitleMessage("Error", "Could not share the image", null)
            return
        }

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // The file path is turned into a shareable URI, so receiving apps are not handed the
            // private cache path.
            putExtra(Intent.EXTRA_STREAM,
                SendMessageSingleton.getInstance(extrasFragmentInstance.activity as AppCompatActivity).shareableUriGivenLocalURL(imageFile.absolutePath))
            // The wildcard type lets any image-capable receiver appear in the chooser, even though
            // the file is JPEG.
            type = "image/*"
        }
        // The chooser is launched from the fragment, so each share shows the app picker titled
        // "Image".
        extrasFragmentInstance.startActivity(Intent.createChooser(shareIntent, "Image"))
        return
    }
    override fun onLoadCleared(placeholder: Drawable?) {}
}
