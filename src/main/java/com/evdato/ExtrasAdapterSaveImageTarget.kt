/*
 * Saves a loaded bitmap as a JPEG into the device's shared image collection through MediaStore.
 * Glide calls onResourceReady with the decoded bitmap. It inserts a new row, opens that row's
 * output stream and compresses the bitmap into it. A null URI, a null stream or any thrown
 * exception shows the same error message through the adapter.
 */
package com.evdato

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class ExtrasAdapterSaveImageTarget(
    private val extrasFragmentInstance: ExtrasFragment,
    private val adapter: ExtrasAdapter
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val mimeType = "image/jpeg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // DATE_ADDED is stored in seconds, so for example 1700000000123 ms becomes 1700000000;
            // DATE_TAKEN on the next line keeps milliseconds.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        }
        try {
            val contentResolver = (extrasFragmentInstance.activity as AppCompatActivity).contentResolver
            contentResolver.also { resolver ->
                val uri: Uri? = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    val outputStream = resolver.openOutputStream(uri)
                    if (outputStream != null) {
                        // use closes the stream after compression, which completes the file behind
                        // the new entry.
                        outputStream.use { resource.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                    } else {
                        adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                    }
                } else {
                    adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                }
            }
        } catch (e: Exception) {
            // Catches failures from insert, openOutputStream or compress, for example a missing
            // storage permission.
            adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
        }
        return
    }
    override fun onLoadCleared(placeholder: Drawable?) {}
}
