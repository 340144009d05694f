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

class MessagingFragmentCopyImageTarget internal constructor(private val fragment: MessagingFragment, private val clipboard: AtomicReference<ClipboardManager?>): CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

        val directory = File((fragment.activity as AppCompatActivity).cacheDir.absolutePath + "/cachedImages")
        if(!directory.exists()) {
            directory.mkdir()
        }

        val mypath = File(directory.absolutePath + File.separator + "CopiedImage.jpeg")
        try {
            val fos = FileOutputStream(mypath)
            // Use the compress method on the BitMap object to write image to the OutputStream
            fos.use { resource.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: Exception) {
            fragment.showErrorTitleMessage("Error", "Could not copy the image", null)
            return
        }

        val clip = ClipData.newUri(
            (fragment.activity as AppCompatActivity).contentResolver,
            "URI",
            SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).shareableUriGivenLocalURL(mypath.absolutePath)
        )
        clipboard.get()!!.setPrimaryClip(clip)
    }

    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        fragment.showErrorTitleMessage("Error", "Could not download the image", null)
    }

}
