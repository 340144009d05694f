/*
 * When Glide delivers a bitmap, this target inserts a new row into the shared MediaStore images
 * collection and writes the bitmap into it as a full-quality JPEG. The row carries a MIME type and
 * timestamps, and the URI that insert returns is opened for writing. Errors at each stage show the
 * same error message: a null URI from insert, a null output stream, or any exception thrown along
 * the way.
 */
package com.evdato

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.provider.MediaStore

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class TruthActivitySaveImageTarget(private val activity:TruthActivity): CustomTarget<Bitmap>() {
    override fun onResourceReady(bitmap:Bitmap, transition: Transition<in Bitmap>?) {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // DATE_ADDED is stored in seconds, while DATE_TAKEN below is in milliseconds; at
            // 1,700,000,000,123 ms these become 1700000000 and 1700000000123.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis()/1000)
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        }
        try {
            activity.contentResolver
                ?.run {
                    insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues
                    )
                }
                ?.run {
                    // Here this is the Uri returned by insert, not the resolver.
                    activity.contentResolver.openOutputStream(this)
                        ?.use {
                            bitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                100,
                                it
                            )
                            it.close()
                        }
                        ?: kotlin.run {
                            activity.showErrorTitleMessage("Error",
                                "Could not save the image to photos", null)
                        }
                } ?: run {
                    activity.showErrorTitleMessage("Error",
                        "Could not save the image to photos", null)
                }
        } catch (e: Exception) {
            activity.showErrorTitleMessage("Error",
                "Could not save the image to photos", null)
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {

    }
}
