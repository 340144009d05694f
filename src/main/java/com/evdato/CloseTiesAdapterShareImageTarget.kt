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

/**
 * Glide target for Share when the image was not downloaded yet. It writes the bitmap as JPEG under
 * cachedImages and opens a chooser with its URI.
 */
class CloseTiesAdapterShareImageTarget(private val closeTiesActivity: AppCompatActivity, private val adapter: CloseTiesAdapter) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
        // cache the image as a file and share it through a chooser
        val path = closeTiesActivity.cacheDir.absolutePath + "/cachedImages"
        val imagesFolder: File = File(path)
        if(!imagesFolder.exists())
            imagesFolder.mkdir()

        // The file is named after the current second, so two shares within one second write the
        // same file.
        val timeInSec = (System.currentTimeMillis() / 1000).toString()
        val imageFile = File(imagesFolder.absolutePath + File.separator + timeInSec + ".jpeg")
        try {
            FileOutputStream(imageFile).use { fos ->
                resource.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
        } catch (e: Exception) {
            adapter.showErrorTitleMessage("Error", "Could not share the image", null)
            return
        }

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance(closeTiesActivity).shareableUriGivenLocalURL(imageFile.absolutePath))
            type = "image/*"
        }
        // This runs when Glide delivers, after the sheet is already closed.
        closeTiesActivity.startActivity(Intent.createChooser(shareIntent, "Image"))
    }
    override fun onLoadCleared(placeholder: Drawable?) {
        // this is called when imageView is cleared on lifecycle call or for
        // some other reason.
        // if you are referencing the bitmap somewhere else too other than this imageView
        // clear it here as you can no longer have the bitmap
    }


}
