package com.evdato

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdato.imageviewer.StfalconImageViewer
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.imageviewer.common.model.AttachmentOverlayView
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class MessagingDetailFragment : Fragment() {
    private var overlayView: AttachmentOverlayView? = null
    var viewer: StfalconImageViewer<Attachment>? = null
    private var file_urls: MutableList<String> = ArrayList()
    var downloadedPhotos: MutableList<Attachment> = ArrayList()

    private val audioPlayers = mutableMapOf<String, MediaPlayer>()
    var softButtonsHeight = -1
    private lateinit var status_urls: List<String>

    fun openFullScreenAttachmentAtPosition(position:Int, isViewingAttachments: Boolean) {
        var actualPosition = position

        if (isViewingAttachments)
            actualPosition = (file_urls.size - 1) - position

        downloadedPhotos.clear()
        if (isViewingAttachments) {
            for ((index, str) in file_urls.withIndex()) {
                if (str.contains(".gif", true)) {
                    val photoAttachment = Attachment("")
                    photoAttachment.setPhotoIndex(index)
                    photoAttachment.setGif(true)
                    photoAttachment.setGifUrlString(str)
                    downloadedPhotos.add(photoAttachment)
                    continue
                }
                val photoAttachment = Attachment(str)
                photoAttachment.setPhotoIndex(index)
                downloadedPhotos.add(photoAttachment)
            }
        } else {
            for ((index, str) in status_urls.withIndex()) {
                if (str.contains(".gif", true)) {
                    val photoAttachment = Attachment("")
                    photoAttachment.setPhotoIndex(index)
                    photoAttachment.setGif(true)
                    photoAttachment.setGifUrlString(str)
                    downloadedPhotos.add(photoAttachment)
                    continue
                }
                val photoAttachment = Attachment(str)
                photoAttachment.setPhotoIndex(index)
                downloadedPhotos.add(photoAttachment)
            }
        }
        val builder = StfalconImageViewer.Builder(context, downloadedPhotos) { view, myimage ->
            if (view == null) {
                return@Builder
            }

            view.player = null
            view.spinner.visibility = View.VISIBLE

            /// Calculate soft button bar
            if (view.softButtonsHeight == -1) {
                view.softButtonsHeight = getSoftButtonsBarHeight()
            }

            if (myimage.isGif()) {
                val urlGIFFile = myimage.getGifUrlString()!!
                Glide.with((activity as AppCompatActivity)!!).asGif()
                    .load(urlGIFFile)
                    .diskCacheStrategy(
                        DiskCacheStrategy.DATA
                    )
                    .into(view.imageView)
                view.spinner.visibility = View.GONE
            } else if (myimage.getUrl() != ""
                && (myimage.getUrl().contains(".jpeg", true)
                        || myimage.getUrl().contains(".jpg", true)
                        || myimage.getUrl().contains(".png", true))
            ) {
                val filePDFURL = if (isViewingAttachments)
                    SendMessageSingleton.getInstance(activity as AppCompatActivity)
                        .fullUrlGivenSubURL(myimage.getUrl(), truth_identifier)
                    else SendMessageSingleton.getInstance(activity as AppCompatActivity).fullUrlGivenSubURL(myimage.getUrl())

                val photoLocalTempPathString = SendMessageSingleton.getInstance(activity as AppCompatActivity).imageFileLocalPathGivenDownloadURL(filePDFURL, (activity as AppCompatActivity)!!)
                val file = File(photoLocalTempPathString)

                if (file.exists()) {
                    view.spinner.visibility = View.GONE
                    Glide.with((activity as AppCompatActivity)!!)
                        .load(File(file.absolutePath))
                        .diskCacheStrategy(
                            DiskCacheStrategy.DATA
                        )
                        .into(
                            view.imageView
                        )
                } else {
                    Glide.with((activity as AppCompatActivity)!!)
                        .load(filePDFURL)
                        .diskCacheStrategy(
                            DiskCacheStrategy.DATA
                        )
                        .listener(object : RequestListener<Drawable?> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Drawable?>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any,
                                target: Target<Drawable?>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                view.spinner.visibility = View.GONE
                                return false
                            }
                        })
                        .into(
                            view.imageView
                        )
                }
            } else if (myimage.getUrl() != ""
                && myimage.getUrl().contains(".m4a", true)
            ) {
                val audioPDFURL = SendMessageSingleton.getInstance(activity as AppCompatActivity)
                    .fullUrlGivenSubURL(myimage.getUrl(), truth_identifier)

                val soundLocalPathString = SendMessageSingleton.getInstance(activity as AppCompatActivity)
                    .soundFileLocalPathGivenDownloadURL(audioPDFURL, (activity as AppCompatActivity)!!)
                val file = File(soundLocalPathString)

                if (file.exists()) {
                    var exoPlayer = audioPlayers[soundLocalPathString]
                    if (exoPlayer == null) {
                        exoPlayer = MediaPlayer()
                        try {
                            var fild : FileInputStream = file.inputStream()
                            exoPlayer.setDataSource(fild.fd)
                            exoPlayer.prepare()
                            audioPlayers[soundLocalPathString] = exoPlayer
                            fild.close()
                        } catch (e: IOException) {
                            Log.e("attachment", "prepare() failed")
                        }
                    }
                    if (audioPlayers[soundLocalPathString] != null) {
                        view.imageView.setImageDrawable(
                            ContextCompat.getDrawable((activity as AppCompatActivity)!!, R.drawable.audio_file_image))
                        view!!.spinner.visibility = View.GONE
                        myimage.setSoundLocalUrl(soundLocalPathString)
                        exoPlayer = audioPlayers[soundLocalPathString]!!
                        view.player = exoPlayer
                    }
                } else {
                    if (ContextCompat.checkSelfPermission((activity as AppCompatActivity)!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(activity as AppCompatActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            MessagingFragment.REQUEST_DOWNLOADS_PERMISSION
                        )

                        view.imageView.setImageDrawable(null)

                        return@Builder
                    }

                    val uri: Uri = Uri.parse(audioPDFURL)

                    val request = DownloadManager.Request(uri)
                        .setTitle("Dummy File") // Title of the Download Notification
                        .setDescription("Downloading") // Description of the Download Notification

                        .setDestinationUri(Uri.fromFile(file)) // Uri of the destination file
                        .setAllowedOverMetered(true) // Set if download is allowed on Mobile network
                        .setAllowedOverRoaming(true)

                    val downloadManager =
                        (activity as AppCompatActivity).getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val downloadID = downloadManager.enqueue(request) // enqueue puts the download request in the queue
                    myimage.setSoundDownloadID(downloadID)

                    view.imageView.setImageDrawable(null)
                }
            }
        }
            .withDismissListener {
                viewer = null
                stopAllPlayers()
            }
            .withStartPosition(actualPosition)
            .withImageChangeListener { i ->
                overlayView?.let { it.update(downloadedPhotos[i], downloadedPhotos.size) }
            }

        builder.withHiddenStatusBar(false)
        setupOverlayView(downloadedPhotos, actualPosition)
        builder.withOverlayView(overlayView)
        builder.withImagesMargin(
            Math.round(
                dpToPx(
                    (activity as AppCompatActivity)!!,
                    16.8f
                )
            )
        )
        viewer = builder.show()
    }



    private fun getSoftButtonsBarHeight(): Int {
        if (softButtonsHeight != -1)
            return softButtonsHeight
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealMetrics is only available with API 17 and +
            val metrics = DisplayMetrics()
            (activity as AppCompatActivity)!!.windowManager.defaultDisplay.getMetrics(metrics)
            val usableHeight = metrics.heightPixels
            (activity as AppCompatActivity)!!.windowManager.defaultDisplay.getRealMetrics(metrics)
            val realHeight = metrics.heightPixels
            softButtonsHeight = if (realHeight > usableHeight) realHeight - usableHeight else 0
        } else {
            softButtonsHeight = 0
        }

        return softButtonsHeight
    }

    fun dpToPx(context: Context, dp: Float): Float {
        val displayMetrics = context.resources.displayMetrics
        return dp * displayMetrics.density
    }

    fun File.copyTo(file: File) {
        inputStream().use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    private fun setupOverlayView(attachments: List<Attachment>, startPosition: Int) {
        overlayView = AttachmentOverlayView((activity as AppCompatActivity)!!)
        overlayView!!.update(attachments[startPosition], downloadedPhotos.size)
        overlayView!!.onShareClick = {
            var bottomOptions = ModalBottomSheet3Options()
            bottomOptions.firstOptionTitle =
                "Copy"
            bottomOptions.secondOptionTitle =
                if (it.getSoundLocalUrl() != null)
                    "Save to Files"
                else
                    "Save to Photos"
            bottomOptions.thirdOptionTitle = "Share"
            if (it.getSoundLocalUrl() != null)
                bottomOptions.hideSecondOption = true

            bottomOptions.setBottomSheetOnClickListener(
                ShareOptionsClickListener(bottomOptions, this, it)
            )

            bottomOptions.show(
                (activity as AppCompatActivity)!!.supportFragmentManager,
                "ModalBottomSheet")

        }
        overlayView!!.onCloseClick = {
            viewer?.close()
        }
    }

    fun stopAllPlayers() {
        for ((key, value) in audioPlayers) {
            if (value.isPlaying) {
                value.stop()
            }
            value.release()
        }
        audioPlayers.clear()
    }

    fun showErrorTitleMessage(titleString: String, messageString: String, cancelBtnText: String?){

        val builder = AlertDialog.Builder((activity as AppCompatActivity)!!)
        //set title for alert dialog
        builder.setTitle(titleString)
        //set message for alert dialog
        builder.setMessage(messageString)

        /// Add Cancel button
        builder.setNegativeButton(
            cancelBtnText ?: "OK",
            DialogInterface.OnClickListener(::noOpDialogClick4))

        /// create dialog box
        val alertDialog = builder.create()
        //set cancelable to false so that it does not close if touched outside
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)

        /// set button colors
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor((activity as AppCompatActivity)!!, R.color.tintColor))
    }

    private fun noOpDialogClick1(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }

    private fun noOpDialogClick2(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }

    private fun noOpDialogClick3(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }

    private fun noOpDialogClick4(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }

    private fun noOpDialogClick5(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }
}
