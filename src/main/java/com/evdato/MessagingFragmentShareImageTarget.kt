/*
 * Shares a bitmap from a Glide load with other apps. The bitmap is written as a JPEG file under
 * the activity's cache directory in a "cachedImages" folder. That file's path is turned into a URI
 * by SendMessageSingleton and sent through a chooser for ACTION_SEND. If the file cannot be
 * written, an error is shown and no share is started.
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

class MessagingFragmentShareImageTarget internal constructor(private val fragment: MessagingFragment): CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val directory = File((fragment.activity as AppCompatActivity).cacheDir.absolutePath + "/cachedImages")
        if (!directory.exists()) {
            directory.mkdir()
        }
        // The file name is the current time in seconds, for example 5250 ms gives "5.jpeg". Two
        // shares within the same second reuse one name, so the later write replaces the earlier
        // file.
        val mypath = File(
            directory.absolutePath + File.separator
                    + (System.currentTimeMillis() / 1000).toString() + ".jpeg"
        )
        try {
            val fos = FileOutputStream(mypath)
            // Use the compress method on the BitMap object to write image to the OutputStream
            fos.use { resource.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: Exception) {
            fragment.showErrorTitleMessage("Error", "Could not share the image", null)
            // Returning here stops the intent from pointing at a file that was not fully written.
            return
        }
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(
            Intent.EXTRA_STREAM,
            SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity)
                .shareableUriGivenLocalURL(mypath.absolutePath)
        )
        sharingIntent.type = "image/*"
        // createChooser shows the app picker titled "Image" every time rather than reusing a
        // default app.
        fragment.startActivity(Intent.createChooser(sharingIntent, "Image"))
    }

    /**
     * The bitmap is already saved to a file, so there is nothing to release.
     */
    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        fragment.showErrorTitleMessage("Error", "Could not download the image", null)
    }

}
