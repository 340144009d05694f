/*
 * When Glide delivers a bitmap, this target saves it as a full-quality JPEG in the activity's
 * cachedImages cache folder. It then opens the system share chooser with an ACTION_SEND intent
 * whose stream is a shareable URI for that file. Each file is named after the current epoch
 * second, so two shares in the same second write the same file.
 */
package com.evdato

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evdato.singletons.SendMessageSingleton

import java.io.File
import java.io.FileOutputStream

class TruthActivityShareImageTarget(private val activity: TruthActivity): CustomTarget<Bitmap>() {
    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onResourceReady(bitmap:Bitmap, transition: Transition<in Bitmap>?) {
        //saving the image
        //cache path
        val cachePath = File(activity.cacheDir.absolutePath + "/cachedImages")
        if (!cachePath.exists()) {
            // If the folder cannot be created, the write below fails and the catch shows the
            // error.
            cachePath.mkdir()
        }
        //filename is current epoch seconds
        val epochSecs = (System.currentTimeMillis()/1000).toString()
        //Save bitmap and share with android share
        val imageFile = File(cachePath.absolutePath + File.separator + epochSecs + ".jpeg")
        try {
            FileOutputStream(imageFile).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            }
        } catch (e: Exception) {
            activity.showErrorTitleMessage("Error", "Could not share the image", null)
            // Stops before the chooser is opened for a file that was not written.
            return
        }
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // The local absolute path is turned into the URI that the receiving app reads from.
        intent.putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance(activity).shareableUriGivenLocalURL(imageFile.absolutePath))
        intent.type = "image/*"
        activity.startActivity(Intent.createChooser(intent, "Image"))
    }
}
