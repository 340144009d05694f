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

/**
 * Glide target for Copy when the image was not on storage. It writes the bitmap to the cache and
 * puts the file's URI on the clipboard.
 */
class CloseTiesAdapterCopyImageTarget(private val closeTiesActivity: AppCompatActivity, private val adapter: CloseTiesAdapter, private val clipboard: AtomicReference<ClipboardManager?>) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
        // cache the image as a file and copy its shareable uri to the clipboard
        val path = closeTiesActivity.cacheDir.absolutePath + "/cachedImages"
        val imagesFolder: File = File(path)
        if(!imagesFolder.exists())
            imagesFolder.mkdir()

        // This uses the same fixed name as the in-memory copy, so the latest copy always replaces
        // the file.
        val imageFile = File(imagesFolder.absolutePath + File.separator + "CopiedImage" + ".jpeg")
        try {
            // The bitmap is re-encoded as JPEG at quality 100, whatever the source format was.
            FileOutputStream(imageFile).use { fos ->
                resource.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
        } catch (e: Exception) {
            adapter.showErrorTitleMessage("Error", "Could not copy the image", null)
            return
        }

        val contentResolver = closeTiesActivity.contentResolver
        // This runs when Glide delivers, after the sheet is already gone.
        clipboard.get()!!.setPrimaryClip(
            ClipData.newUri(contentResolver, "URI", SendMessageSingleton.getInstance(closeTiesActivity).shareableUriGivenLocalURL(imageFile.absolutePath)))
    }
    override fun onLoadCleared(placeholder: Drawable?) {
        // this is called when imageView is cleared on lifecycle call or for
        // some other reason.
        // if you are referencing the bitmap somewhere else too other than this imageView
        // clear it here as you can no longer have the bitmap
    }


}
