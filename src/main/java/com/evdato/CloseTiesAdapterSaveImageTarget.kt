/*
 * Writes a bitmap delivered by a Glide request into the device's shared image collection through
 * MediaStore, as a JPEG at quality 100. A row is inserted first, and the bitmap is then compressed
 * into that row's output stream. A null URI, a null stream or any thrown exception all lead to the
 * same error message through the adapter.
 */
package com.evdato

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.OutputStream

/**
 * The adapter is used only to show the error message.
 */
class CloseTiesAdapterSaveImageTarget(private val closeTiesActivity: AppCompatActivity, private val adapter: CloseTiesAdapter) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {

        val values = ContentValues()
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so only this value is
        // divided. For example, 5,500 ms becomes 5 s.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
        try {
            val resolver: ContentResolver = closeTiesActivity.getContentResolver()
            val uri: Uri? = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            )
            // insert returns null when no row could be created, and in that case nothing is
            // written.
            if (uri != null) {
                val stream: OutputStream? = resolver.openOutputStream(uri)
                if (stream != null) {
                    // use closes the stream even if compress throws, and the exception then
                    // reaches the catch below.
                    stream.use {
                        resource.compress(
                            Bitmap.CompressFormat.JPEG, 100, it
                        )
                    }
                } else {
                    adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                }
            } else {
                adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
            }
        } catch (e: Exception) {
            adapter.showErrorTitleMessage("Error", "Could not save the image to photos", null)
        }
    }
    override fun onLoadCleared(placeholder: Drawable?) {
        // this is called when imageView is cleared on lifecycle call or for
        // some other reason.
        // if you are referencing the bitmap somewhere else too other than this imageView
        // clear it here as you can no longer have the bitmap
    }
}
