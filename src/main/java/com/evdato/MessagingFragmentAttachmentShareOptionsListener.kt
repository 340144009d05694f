/*
 * Handles the three buttons of an attachment's bottom sheet: copy to the clipboard, save to the
 * device's image collection, and share through the system chooser. Each handler first clears the
 * fragment's showingBottomSheet flag and dismisses the sheet. It then picks one branch based on
 * which attachment fields are set: in-memory image bytes, an image URL, a local sound path, or a
 * GIF URL. An image URL is resolved through SendMessageSingleton to a full download URL and a
 * local path. A file already at that path is used directly; otherwise Glide loads the bitmap and
 * hands it to a per-action target class, and the handler returns before the load ends.
 */
package com.evdato

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * The fragment supplies the activity, the error dialog and the sheet flag, and the attachment's
 * fields decide which branch each button runs.
 */
class MessagingFragmentAttachmentShareOptionsListener internal constructor(private val modalBottomSheet: ModalBottomSheet3Options,private val fragment: MessagingFragment, private val attachment:Attachment): ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
        fragment.showingBottomSheet = false

    }

    /**
     * Branches are tested in order, so image bytes win over an image URL, and a URL wins over a
     * sound path. An attachment matching no branch is not copied.
     */
    override fun firstBtnPressed() {
        fragment.showingBottomSheet = false
        modalBottomSheet.dismiss()
        // The same AtomicReference is passed to MessagingFragmentCopyImageTarget on the Glide path
        // below.
        val clipboard = AtomicReference<ClipboardManager?>((fragment.activity as AppCompatActivity).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        if (attachment.imageData != null){//copy image
            val activity = fragment.activity as AppCompatActivity
            // Image bytes always go to the fixed name CopiedImage.jpeg, so each copy overwrites
            // the previous one.
            val cDir = File("${activity.cacheDir.absolutePath}/cachedImages")
            if(!cDir.exists()){

                cDir.mkdir()
            }
            val cacheFile = File("${cDir.absolutePath}${File.separator}" +
                    "CopiedImage.jpeg")
            try {
                val fos = FileOutputStream(cacheFile)
                fos.use { it.write(attachment.imageData) }
            } catch (e: Exception) {
                fragment.showErrorTitleMessage("Error", "Could not copy the image", null)
                return
            }

            // ClipData.newUri reads the URI's MIME types through the resolver. The URI is built
            // from the cache file's absolute path by shareableUriGivenLocalURL.
            val clip = ClipData.newUri((fragment.activity as AppCompatActivity).contentResolver,
                "URI",
                SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).shareableUriGivenLocalURL(cacheFile.absolutePath))
            clipboard.get()!!.setPrimaryClip(clip)
        }
        else if(attachment.url != "" && (attachment.url.contains(".jpeg", ignoreCase = true) || attachment.url.contains(".jpg", ignoreCase = true) || attachment.url.contains(".png", ignoreCase = true) )){
            // This branch runs only for a non-empty url that contains .jpeg, .jpg or .png
            // anywhere, ignoring case; for example "pics/A.PNG" matches. The sub-URL and the
            // fragment's truth_identifier form the full download URL, which is then mapped to a
            // local file path.
            val downloadURL = SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).fullUrlGivenSubURL(attachment.url, fragment.truth_identifier)
            val localSaveURL = SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).imageFileLocalPathGivenDownloadURL(downloadURL, (fragment.activity as AppCompatActivity))
            val downloadedFile = File(localSaveURL)
            if (downloadedFile.exists()){//we have the file locally. Can immediately anable the user to share it.

                val clip = ClipData.newUri((fragment.activity as AppCompatActivity).contentResolver,
                    "URI",
                    SendMessageSingleton.getInstance(
                        (fragment.activity as AppCompatActivity)
                    ).shareableUriGivenLocalURL(downloadedFile.absolutePath))
                clipboard.get()!!.setPrimaryClip(clip)
            }
            else{

                // With no local file, Glide loads the bitmap, keeps the original data in its disk
                // cache, and delivers it to MessagingFragmentCopyImageTarget together with the
                // fragment and clipboard.
                Glide
                    .with(fragment.activity as AppCompatActivity)
                    .asBitmap()
                    .load(downloadURL)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(MessagingFragmentCopyImageTarget(fragment, clipboard))
            }
        }
        else if (attachment.soundLocalUrl != null){
            // soundLocalUrl was tested non-null by the condition just above, so the assertion
            // holds here.
            val clip = ClipData.newUri((fragment.activity as AppCompatActivity).contentResolver,
                "URI",
                SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).shareableUriGivenLocalURL(attachment.soundLocalUrl!!))
            clipboard.get()!!.setPrimaryClip(clip)
        }
        else if (attachment.isGif == true){
            // A GIF is copied as the plain text of its URL, not as image data.
            val clip = ClipData.newPlainText("Copied text", attachment.gifUrlString as String)
            clipboard.get()!!.setPrimaryClip(clip)
        }
    }

    /**
     * Writes an image into MediaStore's external image collection, either from in-memory bytes or
     * from a downloaded file. If no local file exists yet, the bitmap is passed to a Glide target
     * instead.
     */
    override fun secondBtnPressed() {
        fragment.showingBottomSheet = false
        modalBottomSheet.dismiss()
        if (attachment.soundLocalUrl != null){

        }
        else if (attachment.imageData != null){
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, matching
            // MediaStore's units. For example, a clock of 12,345,678 ms gives DATE_ADDED 12,345.
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis()/1000)
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
            try {
                val resolver = (fragment.activity as AppCompatActivity).contentResolver
                // insert creates a new image row and returns its content URI, or null if no row is
                // created; the null case shows the error below.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                uri?.let {
                    // The bytes are written into the new row's stream, and a null stream shows the
                    // same error.
                    val outputStream = resolver.openOutputStream(uri)
                    outputStream?.use {
                        outputStream.write(attachment.imageData)
                    }?:run{
                        fragment.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                    }
                }?:run{
                    fragment.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                }

            }
            catch (e: Exception){
                fragment.showErrorTitleMessage("Error", "Could not save the image to photos", null)
            }

        }
        else if(attachment.url != "" && (attachment.url.contains(".jpeg", ignoreCase = true) || attachment.url.contains(".jpg", ignoreCase = true) || attachment.url.contains(".png", ignoreCase = true) )){
            // The URL is resolved the same way as in the copy action, so both actions look at the
            // same local file.
            val downloadURL = SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).fullUrlGivenSubURL(attachment.url, fragment.truth_identifier)
            val localSaveURL = SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).imageFileLocalPathGivenDownloadURL(downloadURL, (fragment.activity as AppCompatActivity))
            val downloadedFile = File(localSaveURL)
            if (downloadedFile.exists()){//we have the file locally.
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis()/1000)
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
                try{
                    val resolver = (fragment.activity as AppCompatActivity).contentResolver
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    uri?.let {
                        val outputStream = resolver.openOutputStream(uri)
                        outputStream?.use {
                            // The buffer is sized from the file's length, and the bytes are read
                            // once and written to the new image row.
                            val buffer = ByteArray(downloadedFile.length().toInt())
                            FileInputStream(downloadedFile).use { inputStream -> inputStream.read(buffer) }
                            outputStream.write(buffer)
                        }?:run{
                            fragment.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                        }
                    }?:run{
                        fragment.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                    }

                }
                catch (e: Exception){
                    fragment.showErrorTitleMessage("Error", "Could not save the image to photos", null)
                }

            }
            else{
                // MessagingFragmentSaveImageToPhotosTarget receives the bitmap Glide loads; this
                // method returns before the load completes.
                Glide
                    .with(fragment.activity as AppCompatActivity)
                    .asBitmap()
                    .load(downloadURL)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(MessagingFragmentSaveImageToPhotosTarget(fragment))
            }
        }
    }

    /**
     * Branch order is sound, then GIF, then image URL, then image bytes, so an attachment with
     * both a URL and bytes is shared through the URL branch.
     */
    override fun thirdBtnPressed() {
        fragment.showingBottomSheet = false
        modalBottomSheet.dismiss()
        if (attachment.soundLocalUrl != null){
            val activity = fragment.activity as AppCompatActivity
            // The sound is copied under the fixed name Audio File.m4a in cachedAudios, so each
            // share replaces the previous copy.
            val cacheFile = File("${activity.cacheDir.absolutePath}/cachedAudios")
            if(!cacheFile.exists()){

                cacheFile.mkdir()
            }
            val shareFile = File("${cacheFile.absolutePath}${File.separator}" +
                    "Audio File.m4a")
            val originalFile = File(attachment.soundLocalUrl!!)
            try {
                // Any failure in fragment.copyTo shows an error and returns before a chooser
                // opens.
                fragment.copyTo(originalFile, shareFile)
            } catch (e: Exception) {
                fragment.showErrorTitleMessage("Error", "Could not share the audio file", null)
                return
            }
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).shareableUriGivenLocalURL(shareFile.absolutePath))
                type = "audio/*"
            }

            val shareIntent = Intent.createChooser(intent, "Audio file")
            fragment.startActivity(shareIntent)
        }
        else if (attachment.isGif == true){
            // A GIF is shared as the text of its URL through EXTRA_TEXT.
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, attachment.gifUrlString)
                type = "text/*"
            }

            val shareIntent = Intent.createChooser(intent, "Gif")
            fragment.startActivity(shareIntent)
        }
        else if(attachment.url != "" && (attachment.url.contains(".jpeg", ignoreCase = true) || attachment.url.contains(".jpg", ignoreCase = true) || attachment.url.contains(".png", ignoreCase = true) )){
            val downloadURL = SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).fullUrlGivenSubURL(attachment.url, fragment.truth_identifier)
            val localSaveURL = SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).imageFileLocalPathGivenDownloadURL(downloadURL, (fragment.activity as AppCompatActivity))
            val downloadedFile = File(localSaveURL)
            if (downloadedFile.exists()){//we have the file locally.
                val intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // localSaveURL is the same path as downloadedFile, which was just confirmed to
                    // exist.
                    putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).shareableUriGivenLocalURL(localSaveURL))
                    type = "image/*"
                }

                val shareIntent = Intent.createChooser(intent, "Image")
                fragment.startActivity(shareIntent)
            }
            else{
                // MessagingFragmentShareImageTarget receives the bitmap once Glide has loaded it.
                Glide
                    .with(fragment.activity as AppCompatActivity)
                    .asBitmap()
                    .load(downloadURL)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(MessagingFragmentShareImageTarget(fragment))
            }
        }
        else if (attachment.imageData != null){
            //put image data locally first, then get its path,
            val activity = fragment.activity as AppCompatActivity
            val cacheFile = File("${activity.cacheDir.absolutePath}/cachedImages")
            if(!cacheFile.exists()){

                cacheFile.mkdir()
            }
            // The file name is the current time in whole seconds, so shares in the same second
            // reuse one name. For example, 12,345,678 ms gives 12345.jpeg.
            val now = (System.currentTimeMillis()/1000).toString()
            val shareFile = File("${cacheFile.absolutePath}${File.separator}" +
                    "$now.jpeg")
            try {
                // A failed write shows an error and returns without opening the chooser.
                val fos = FileOutputStream(shareFile)
                fos.use { it.write(attachment.imageData) }
            } catch (e: Exception) {
                fragment.showErrorTitleMessage("Error", "Could not share the image", null)
                return
            }
            // The image is shared as a stream URI built from the newly written file's absolute
            // path.
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, SendMessageSingleton.getInstance((fragment.activity as AppCompatActivity)).shareableUriGivenLocalURL(shareFile.absolutePath))
                type = "image/*"

            }
            val shareIntent = Intent.createChooser(intent, "Image")
            fragment.startActivity(shareIntent)
        }
    }
}
