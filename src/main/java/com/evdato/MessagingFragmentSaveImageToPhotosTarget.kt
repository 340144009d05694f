/*
 * Receives a bitmap from a Glide load and saves it to the shared photo collection. onResourceReady
 * inserts a new image row in MediaStore, opens an output stream on the returned URI and writes the
 * bitmap into it as a quality-100 JPEG. Any failure along that path is shown to the user through
 * the fragment's error dialog.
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

import java.io.OutputStream

class MessagingFragmentSaveImageToPhotosTarget internal constructor(private val fragment: MessagingFragment): CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so 5250 ms gives
        // DATE_ADDED 5 and DATE_TAKEN 5250.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        var imageUri: Uri?
        var imageOutFileStream: OutputStream
        try {
            // If insert returns null, the !! on the URI below throws inside this try, so the catch
            // shows the error instead of crashing.
            imageUri = (fragment.activity as AppCompatActivity).contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            )
            imageOutFileStream =
                (fragment.activity as AppCompatActivity).contentResolver.openOutputStream(
                    imageUri!!
                )!!
            // Write to the output stream
            imageOutFileStream.use { resource.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: Exception) {
            fragment.showErrorTitleMessage("Error", "Could not save the image to photos", null)
        }
    }

    /**
     * Nothing to release here, because the bitmap is written out at once and never kept.
     */
    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        fragment.showErrorTitleMessage("Error", "Could not download the image", null)
    }

}
