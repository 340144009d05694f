/*
 * Shows a list of close-tie maps as RecyclerView cells. Each cell has a quoted status text, an
 * unread dot, a horizontal strip of status pictures and a footer with the other person's name and
 * account. Cell heights are first estimated by measuring text with StaticLayout plus fixed insets,
 * and stored in a per-position list and a running-total list. Each estimate is then replaced by
 * the measured height shortly after the cell attaches. Tapping a picture opens a full-screen
 * viewer that loads GIFs, JPEG/PNG images and m4a audio for that entry, and tapping the footer
 * opens a three-option bottom sheet. The activity is held weakly and must still be alive whenever
 * the bind, viewer, dialog and soft-button code dereference it with !!.
 */
package com.evdato

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdato.imageviewer.StfalconImageViewer
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.imageviewer.common.model.AttachmentOverlayView
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

/**
 * Both height lists are caller-owned and are mutated in place, so the caller sees every estimate
 * and correction. dpToPxDensity and screenWidth feed the height estimates, and closeTiesActivity
 * supplies window metrics, the fragment manager and the viewer context.
 */
class CloseTiesAdapter(
    val closeTies: List<Map<String, Any?>>,
    var cellHeightsAtPosition: ArrayList<Number>,
    var culmulativeCellHeightsAtPosition: ArrayList<Number>,
    var dpToPxDensity: Float,
    var screenWidth: Int,
    val closeTiesActivity: WeakReference<AppCompatActivity>
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * Set when the full-screen viewer is shown, cleared by its dismiss listener, and closed by the
     * overlay's close button.
     */
    var viewer: StfalconImageViewer<Attachment>? = null
    /**
     * Rebuilt each time the viewer opens and refreshed from the image change listener as the user
     * swipes between pages.
     */
    var overlayView: AttachmentOverlayView? = null
    /**
     * Cleared and refilled on every viewer open, in the same order as the tapped entry's URL list,
     * so viewer page indexes match photoIndex.
     */
    var downloadedPhotos: MutableList<Attachment> = mutableListOf()
    /**
     * Keyed by local sound file path, so returning to an audio page reuses its prepared player;
     * every player is released and the map emptied when the viewer is dismissed.
     */
    val audioPlayers: MutableMap<String, MediaPlayer> = mutableMapOf()
    /**
     * -1 means not yet computed; getSoftButtonsBarHeight fills it once and returns the cached
     * value afterwards.
     */
    var softButtonsHeight: Int = -1

    // height of close ties ----------------------------------------------------------------------------------------

    fun calculateHeightAtEveryPositionOnce() {
        // Rebuilds both lists from scratch, discarding any measured corrections. Entry i of the
        // running list is the sum of heights 0..i; for example, heights 120, 80 and 200 give
        // totals 120, 200 and 400.
        cellHeightsAtPosition.clear()
        culmulativeCellHeightsAtPosition.clear()
        val count = itemCount
        for (i in 0 until count) {
            val cellHeight = calculateHeightAtPosition(i)
            cellHeightsAtPosition.add(cellHeight)
            if (i == 0) {
                culmulativeCellHeightsAtPosition.add(cellHeight)
            }
            else {
                culmulativeCellHeightsAtPosition.add(culmulativeCellHeightsAtPosition[i - 1].toInt() + cellHeight)
            }
        }
    }

    /**
     * Waits 100 ms after attach so the cell has been laid out, then swaps the estimated height for
     * the real one and recomputes the running totals from that position on.
     */
    override fun onViewAttachedToWindow(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Captured now and compared after the delay, so a holder that was rebound to another
        // position in the meantime is ignored.
        val position = holder.layoutPosition
        Handler().postDelayed(            {
                // Reads 0 if the view has not been laid out yet; that case is skipped below, so
                // the estimate stays.
                val actualHeight: Int = holder.itemView.height
                // if the user has scrolled this away, cancel this:
                if (holder.layoutPosition != position){
                    return@postDelayed
                }
                // we have to insure they are the same size so we don't read the value of the array out of bounds:
                while(position >= cellHeightsAtPosition.size){
                    // Pads both lists with 100 px placeholders until the position can be indexed.
                    // For example, with size 3 and position 5, three entries are added and each
                    // running total grows by 100.
                    cellHeightsAtPosition.add(100)
                    if (culmulativeCellHeightsAtPosition.size == 0){
                        culmulativeCellHeightsAtPosition.add(100)
                    }
                    else{
                        culmulativeCellHeightsAtPosition.add(culmulativeCellHeightsAtPosition[culmulativeCellHeightsAtPosition.size - 1].toInt() + 100)
                    }
                }
                // only replace the cell height when it changed:
                if ((actualHeight != 0) && (actualHeight != cellHeightsAtPosition[position].toInt())) {
                    // Totals after the changed position depend on it, so they are recomputed in
                    // order. With heights 120, 80, 200 (totals 120, 200, 400), measuring 100 at
                    // position 1 gives totals 120, 220, 420.
                    cellHeightsAtPosition[position] = actualHeight
                    var i = position
                    val count = culmulativeCellHeightsAtPosition.size
                    while (i < count) {
                        if (i == 0) {
                            culmulativeCellHeightsAtPosition[i] = cellHeightsAtPosition[i].toInt()
                        }
                        else {
                            culmulativeCellHeightsAtPosition[i] = culmulativeCellHeightsAtPosition[i - 1].toInt() + cellHeightsAtPosition[i].toInt()
                        }
                        i++
                    }
                }
            }, 100
        )
    }

    /**
     * Returns the pixel height of the text wrapped by StaticLayout. textSize and padding are in
     * dp, and -1 for constrainedWidth means use screenWidth. For example, with screenWidth 1080
     * and density 3, padding 56.9 becomes 170.7 and rounds to 171, leaving a wrap width of 909 px.
     */
    fun heightOfString(text: String,
                       alignmentParam: Layout.Alignment,
                       textSize: Float,
                       padding: Float,
                       semiBolded: Boolean,
                       constrainedWidth: Float): Int
    {
        val textPaint = TextPaint()
        if (semiBolded){
            // A medium-weight sans-serif is used so the measurement matches semi-bold text.
            textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val widthAsFloat = if (constrainedWidth == -1f){
            screenWidth.toFloat()
        }
        else{
            constrainedWidth
        }
        textPaint.isAntiAlias = true
        // Text size is scaled by display density only, so it is treated as dp rather than scaled
        // with the user's font setting.
        textPaint.setTextSize(textSize * dpToPxDensity)
        val paddingPx = padding * dpToPxDensity
        // Both branches use the same width, alignment and include-pad settings; the Builder API is
        // only available from Android M.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, Math.round(widthAsFloat) - Math.round(paddingPx)).setAlignment(alignmentParam).setIncludePad(true).build().height
        } else{
            StaticLayout(text, textPaint, Math.round(widthAsFloat) - Math.round(paddingPx), alignmentParam, 1.0f, 0.0f, true).height
        }
    }

    /**
     * The estimate is the quoted text's height, plus 22 dp and 51.5 dp of fixed insets, plus the
     * picture strip if the entry has a URL list. With density 3, width 1080 and a 60 px text: 60 +
     * 66 + 155 + 360 = 641.
     */
    fun calculateHeightAtPosition(position: Int): Int {
        var theCellHeight: Int = 0
        val closeTie = closeTies[position]
        // A missing text is still measured as the two quote marks, so the text part never
        // collapses to zero lines.
        val statusUpdateLabelText = "\"" + (if (closeTie["t"] != null) { closeTie["t"] as String } else { "" }) + "\""
        // the read flag is evaluated but does not change the height:
        if (closeTie["r"] is Boolean) {
            closeTie["r"] as Boolean
        } else if (closeTie["r"] is Long){
            closeTie["r"] as Long
        }
        theCellHeight += heightOfString(statusUpdateLabelText,
            Layout.Alignment.ALIGN_NORMAL,
            17.5f,
            56.9f,
            false,
            -1f)
        // vertical insets:
        theCellHeight += Math.round(dpToPxDensity * 22.0f)
        theCellHeight += Math.round(dpToPxDensity * 51.5f)
        // Only null-ness is checked, so any non-null list adds a strip. Up to 3 pictures gives
        // width/3 (360 at 1080) and more gives width/3.5 (308 at 1080).
        if (closeTie["us"] != null){
            val urlsForImages = closeTie["us"] as List<String>
            // 3.5 images across if this is more than 3 images:
            theCellHeight += if (urlsForImages.size <= 3){
                (screenWidth/3.0).toInt()
            } else{
                (screenWidth/3.5).toInt()
            }
        }
        return theCellHeight
    }
    
    

    /**
     * There is a single view type. The outlets are looked up once here and kept in the holder, and
     * closeTie stays null until the first bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(com.evdato.R.layout.activity_close_ties_cell, parent, false)
        // status update cell:
        val statusUpdateLabel = view.findViewById<AppCompatTextView>(com.evdato.R.id.statusUpdateLabel)
        val unreadDotView = view.findViewById<View>(com.evdato.R.id.unreadDotView)
        val statusImagesGridView = view.findViewById<HorizontalGridView>(com.evdato.R.id.statusImagesGridView)
        val statusUpdateImagesCell = view.findViewById<ConstraintLayout>(com.evdato.R.id.statusUpdateImagesCell)
        // footer cell:
        val otherPersonNameTextView = view.findViewById<AppCompatTextView>(com.evdato.R.id.otherPersonNameLabel)
        val otherPersonAccountTextView = view.findViewById<AppCompatTextView>(com.evdato.R.id.otherPersonAccountLabel)
        val statusUpdateFooterCell = view.findViewById<ConstraintLayout>(com.evdato.R.id.statusUpdateFooterCell)

        return CloseTiesViewHolder(view, statusUpdateLabel, unreadDotView, statusImagesGridView, statusUpdateImagesCell, otherPersonNameTextView, otherPersonAccountTextView, statusUpdateFooterCell, null)
    }

    /**
     * Fills the holder from the entry at this position, sizes and feeds the picture strip, updates
     * the unread dot, and installs tap handlers for the pictures and the footer.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val holder = holder as CloseTiesViewHolder
        // Keeps a reference to the bound map on the holder.
        holder.closeTie = closeTies[position]
        val statusUpdateText = if (closeTies[position]["t"] != null){closeTies[position]["t"] as String}else{""}
        holder.statusUpdateLabel.text = "\"$statusUpdateText\""
        val statusUpdatePictures = if (closeTies[position]["us"] != null){closeTies[position]["us"] as List<String>}else{listOf()}
        // The whole picture strip is collapsed when there are no URLs, and shown otherwise.
        if (statusUpdatePictures.size == 0){
            holder.statusUpdateImagesCell.setVisibility(View.GONE)
        }
        else{
            holder.statusUpdateImagesCell.setVisibility(View.VISIBLE)
        }
        // height of grid view:
        val displayMetrics = DisplayMetrics()
        // Uses the activity window's pixel width, so the activity must still be alive during
        // binding.
        closeTiesActivity!!.get()!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        // With more than 3 pictures, 3.5 tiles fit across so a partial tile shows. At width 1080,
        // 1078/3.5 gives 308; otherwise 1078/3 gives 359.
        val imagesHeight: Int = if (statusUpdatePictures.size > 3) {
            (width - 2).toFloat().div(3.5f).toInt()
        }
        else{
            (width - 2).toFloat().div(3f).toInt()
        }
        //
        val statusImagesGridViewLayoutParams = holder.statusImagesGridView.layoutParams as ConstraintLayout.LayoutParams
        // Height is reassigned and a layout requested only when it differs, so recycled holders of
        // the same shape skip an extra layout pass.
        if (statusImagesGridViewLayoutParams.height != imagesHeight){
            statusImagesGridViewLayoutParams.height = imagesHeight
            holder.statusImagesGridView.requestLayout()
        }
        // unread?
        val hasUnreadStatusUpdate: Boolean = if (closeTies[position]["r"] != null){
            (closeTies[position]["r"] == false) || (closeTies[position]["r"] == 0L)
        }
        else{
            false
        }
        // The setter moves the dot and label inset at once. An entry counts as unread only when
        // its read value is false or 0L; a missing value counts as read.
        holder.hasUnreadStatusUpdate = hasUnreadStatusUpdate
        // (see if the grid view has already been created)
        // pass the latest data into this view holder:
        if (holder.statusImagesGridViewAdapter == null) {
            // First bind of this holder: creates the child adapter and a one-row horizontal
            // GridLayoutManager.
            val statusPicturesURLStrings: List<String> = if (closeTies[position]["us"] != null){closeTies[position]["us"] as List<String>}else{listOf()}
            holder.statusImagesGridViewAdapter = CloseTiePicturesHorizontalGridViewAdaptor(statusPicturesURLStrings, imagesHeight, WeakReference(holder))
            holder.statusImagesGridView.adapter = holder.statusImagesGridViewAdapter
            val layoutManager = GridLayoutManager(holder.statusUpdateLabel.context, 1, GridLayoutManager.HORIZONTAL, false)
            holder.statusImagesGridView.layoutManager = layoutManager
        }
        else{
            // if this is reused, pass the new close tie view holder:
            holder.statusImagesGridViewAdapter!!.closeTieViewHolder = WeakReference(holder)
            // Recycled holder: the existing child adapter gets the new URLs, height and holder
            // reference, then redraws all its cells.
            holder.statusImagesGridViewAdapter!!.status_urls = statusUpdatePictures
            holder.statusImagesGridViewAdapter!!.horizontalGridViewHeight = imagesHeight
            // update the view:
            holder.statusImagesGridViewAdapter!!.notifyDataSetChanged()
        }

        // tap handler for images
        holder.statusImagesGridView.onItemClick { recyclerView, pictureIndex, v ->
            // an image was tapped:
            openFullScreenAttachmentAtPosition(position, pictureIndex)
        }

        // A new flag for each bind, shared by the footer listener and the options listener, so
        // only one bottom sheet opens from this cell at a time.
        val isShowingBottomSheet = AtomicReference<Boolean?>(false)
        // Name and account are cast straight to String, so each entry must carry both as non-null
        // strings.
        holder.theOtherPersonNameTextView.text = closeTies[position]["name"] as String
        holder.theOtherPersonAccountTextView.text = closeTies[position]["account"] as String
        // app preview mode?
        val appIsPreviewing = LoginSingleton.getInstance(holder.statusUpdateLabel.context).isAppPreviewing()
        // In preview mode, fixed texts replace the real name and account, but the tap handler
        // below still reads the real account.
        if (appIsPreviewing){
            holder.theOtherPersonNameTextView.text = "Thomas Jefferson"
            holder.theOtherPersonAccountTextView.text = "12022243121"
        }

        // on tap handler for the correlated user:
        holder.statusUpdateFooterCell.setOnClickListener {
            // Taps are ignored while the flag is set, so quick repeated taps do not stack sheets.
            if (isShowingBottomSheet.get() == true){
                return@setOnClickListener
            }
            isShowingBottomSheet.set(true)
            val modalBottomSheet = ModalBottomSheet3Options()
            modalBottomSheet.firstOptionTitle = "Message"
            // Checks the account against the platform email pattern to choose the second option's
            // label; the result is also passed to the options listener.
            val isEmail = Patterns.EMAIL_ADDRESS.matcher(closeTies[position]["account"] as String).matches()
            modalBottomSheet.secondOptionTitle = if (isEmail){"Copy Email"} else{"Copy Phone Number"}
            modalBottomSheet.thirdOptionTitle = "See All Conversations"
            modalBottomSheet.bottomSheetOnClickListener =
                CloseTiesAdapterCloseTieOptionsListener(modalBottomSheet, isShowingBottomSheet, this, position, isEmail)
            // The sheet is shown on the activity's support fragment manager, so the weakly held
            // activity must still exist.
            val activity = closeTiesActivity!!.get()!!
            modalBottomSheet.show(
                activity.supportFragmentManager,
                "ModalBottomSheet"
            )
        }

    }

    /**
     * One cell per close-tie entry.
     */
    override fun getItemCount() = closeTies.size

    /**
     * closeTieIndex selects the entry and position is the picture index the viewer starts on. The
     * URL list is turned into Attachments, and the viewer's loader lambda runs for each page it
     * displays.
     */
    fun openFullScreenAttachmentAtPosition(closeTieIndex: Int, position: Int){

        val activity = closeTiesActivity!!.get()!!

        // Cleared first so the viewer only ever pages through the tapped entry's pictures.
        downloadedPhotos.clear()
        var urlsIndex: Int = 0

        // The URL list is cast without a null check; this is reached from picture taps, which only
        // exist when the entry has URLs.
        val urls = closeTies[closeTieIndex]["us"] as List<String>

        for (url in urls){

            // A case-insensitive ".gif" anywhere in the URL makes a GIF attachment. Its url stays
            // empty, with the real URL in gifUrlString, so the image and audio branches below
            // never match it.
            if (url.contains(".gif", true)){
                val gif = Attachment("")
                gif.photoIndex = urlsIndex
                gif.isGif = true
                gif.gifUrlString = url
                urlsIndex += 1
                downloadedPhotos.add(gif)
            }
            else{
                val photo = Attachment(url)
                photo.photoIndex = urlsIndex
                urlsIndex += 1
                downloadedPhotos.add(photo)
            }
        }

        // Runs for each page the viewer shows; the imageView parameter is that page's view.
        val wrappedAdapter = StfalconImageViewer.Builder<Attachment>(activity, downloadedPhotos) { imageView, attachment ->
            if (imageView != null) {
                // setup controls:
                imageView.player = null
                // The spinner is shown by default; each branch hides it once its content is set or
                // loading has started.
                imageView.spinner.setVisibility(View.VISIBLE)
                // Fetched once per page view; getSoftButtonsBarHeight also caches its result on
                // the adapter.
                if (imageView.softButtonsHeight == -1) {
                    imageView.softButtonsHeight = getSoftButtonsBarHeight()
                }

                if (attachment.isGif){
                    // GIFs load through Glide's GIF decoder, and the spinner is hidden as soon as
                    // the request starts rather than when it completes.
                    val url = attachment.gifUrlString!!
                    // load the GIF:
                    Glide.with(activity)
                        .asGif()
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imageView.imageView)
                    // hide spinner if it was showing:
                    imageView.spinner.setVisibility(View.GONE)
                }
                else if ((attachment.url != "") &&
                    ((attachment.url.contains(".jpeg", true))
                            || (attachment.url.contains(".jpg", true))
                            || (attachment.url.contains(".png", true)))
                ) {
                    // Images resolve to a full URL and an expected local path; a file already at
                    // that path is loaded instead of fetching the URL.
                    val fullUrl = SendMessageSingleton.getInstance(activity)
                        .fullUrlGivenSubURL(attachment.url)
                    //
                    val imageLocalPath =
                        SendMessageSingleton.getInstance(activity)
                            .imageFileLocalPathGivenDownloadURL(fullUrl, activity)
                    // The file is checked on each page load, so a file that arrives later is
                    // picked up the next time the page is shown.
                    val imageFile = File(imageLocalPath)
                    // file exists locally?
                    if (imageFile.exists()) {
                        // hide spinner:
                        imageView.spinner.setVisibility(View.GONE)
                        // load the file image:
                        Glide.with(activity)
                            .load(File(imageFile.absolutePath))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(imageView.imageView)
                    }
                    else{
                        // Network load; the listener hides the spinner when the image is ready.
                        Glide.with(activity)
                            .load(fullUrl)
                            .listener(object : RequestListener<Drawable?> {
                                // On failure the spinner is left visible.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable?>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Returning false leaves failure handling to Glide's own
                                    // target.
                                    return false
                                }
                                // Runs when the remote image has loaded.
                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable?>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // hide spinner:
                                    imageView.spinner
                                        .setVisibility(View.GONE)
                                    // Returning false lets Glide put the loaded drawable into the
                                    // view.
                                    return false
                                }
                            }).diskCacheStrategy(DiskCacheStrategy.DATA).into(imageView.imageView)
                    }
                }
                // .m4a audio file?
                else if ((attachment.url != "") && attachment.url.contains(".m4a", true)) {
                    // make sure it's downloaded or download it:
                    val downloadURLString =
                        SendMessageSingleton.getInstance(activity)
                            .fullUrlGivenSubURL(attachment.url)
                    // Audio URLs map to a local sound path. Playback is only set up from a file at
                    // that path; otherwise a download into that path is started.
                    val soundLocalPath =
                        SendMessageSingleton.getInstance(activity)
                            .soundFileLocalPathGivenDownloadURL(
                                downloadURLString,
                                activity
                            )
                    // file exists locally?
                    val soundFile = File(soundLocalPath)
                    // With the file present, a player is prepared or reused and attached to the
                    // page.
                    if (soundFile.exists()) {
                        // prepare a player for it:
                        if (audioPlayers[soundLocalPath] == null) {
                            // Prepared synchronously from the file descriptor; the input stream is
                            // closed by use after prepare returns.
                            val mediaPlayer = MediaPlayer()
                            try {
                                // The descriptor is handed to the player while the stream is still
                                // open.
                                FileInputStream(soundFile).use { inputStream ->
                                    val fd = inputStream.fd
                                    mediaPlayer.setDataSource(fd)
                                    mediaPlayer.prepare()
                                }
                                // Stored only after a successful prepare, so a failed attempt is
                                // retried on the next visit.
                                audioPlayers[soundLocalPath] = mediaPlayer
                            } catch (e: IOException) {
                                // A failed player is released and not stored, and the spinner is
                                // hidden.
                                mediaPlayer.release()
                                imageView.spinner.setVisibility(View.GONE)
                                Log.e("attachment", "prepare() failed")
                            }
                        }
                        // attach the player:
                        if (audioPlayers[soundLocalPath] != null) {
                            // Audio pages show a fixed audio image, and playback goes through the
                            // player attached to the page view.
                            imageView.imageView
                                .setImageDrawable(
                                    ContextCompat.getDrawable(
                                        activity,
                                        com.evdato.R.drawable.audio_file_image
                                    )
                                )
                            // hide spinner:
                            imageView.spinner.setVisibility(View.GONE)
                            // Records the local path on the attachment.
                            attachment.soundLocalUrl = soundLocalPath
                            imageView.player = audioPlayers[soundLocalPath]!!
                        }
                    }
                    else {
                        // if we do not have permission granted:
                        if (ContextCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // try requesting the permission:
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                MessagingFragment.REQUEST_DOWNLOADS_PERMISSION
                            )
                            // Without storage write permission, the permission is requested and
                            // the page is left blank; a later load of the page tries again.
                            imageView.imageView.setImageDrawable(null)
                            return@Builder
                        }
                        // download:
                        val request = DownloadManager.Request(Uri.parse(downloadURLString))
                            .setTitle("Dummy File") // Title of the Download Notification
                            .setDescription("Downloading") // Description of the Download Notification
                            .setDestinationUri(Uri.fromFile(soundFile))
                            .setAllowedOverMetered(true) // Set if download is allowed on Mobile Network
                            .setAllowedOverRoaming(true) // Set if download is allowed on roaming network
                        // The download is queued straight into the expected local path. Its id is
                        // stored on the attachment, and the player is only created on a later load
                        // of the page, once the file exists.
                        val downloadManager = activity.getSystemService(
                            Context.DOWNLOAD_SERVICE
                        ) as DownloadManager
                        attachment.soundDownloadID = downloadManager.enqueue(request)
                        // The page stays blank while the download runs.
                        imageView.imageView.setImageDrawable(null)
                    }
                }
            }
        }
            .withDismissListener {
                // Dismissing drops the viewer reference and releases every cached player, so no
                // audio continues after the viewer closes.
                viewer = null
                audioPlayers.values.forEach { it.release() }
                audioPlayers.clear()
            }
            .withStartPosition(position)
            .withImageChangeListener { pos -> overlayView?.update(downloadedPhotos[pos], downloadedPhotos.size) }
        // The status bar stays visible while the viewer is open.
        wrappedAdapter.withHiddenStatusBar(false)
        // The overlay must exist before it is handed to the builder, because withOverlayView takes
        // the current field value.
        setupOverlayView(downloadedPhotos, position)
        wrappedAdapter.withOverlayView(overlayView)
        // The gap between pages is 16.8 dp; at density 2.625 that is 44.1, rounded to 44 px.
        wrappedAdapter.withImagesMargin(Math.round(dpToPx(activity, 16.8f))) // the margin we get when we tap to expand the image and swipe to the next image
        // show returns the live viewer, which the overlay's close button uses.
        viewer = wrappedAdapter.show()

    }

    /**
     * startPosition must be a valid index into attachments, since the overlay is first filled with
     * that attachment and the total count.
     */
    private fun setupOverlayView(attachments: MutableList<Attachment>, startPosition: Int){
        val activity = closeTiesActivity!!.get()!!
        val overlayView = AttachmentOverlayView(activity)
        overlayView!!.update(attachments[startPosition], downloadedPhotos.size)
        // Sharing is handled by a listener that gets the activity and this adapter.
        overlayView!!.onShareClick = CloseTiesAdapterAttachmentShareClickListener(activity, this)
        overlayView!!.onCloseClick = {
            viewer?.close()
        }
        // Stored on the adapter so the image change listener can update it on each swipe.
        this.overlayView = overlayView
    }

    /**
     * Shows a dialog that can only be closed with its single button, which just dismisses it. The
     * button text defaults to "OK".
     */
    fun showErrorTitleMessage(titleString: String,
                              messageString: String,
                              cancelBtnText: String?){

        val activity = closeTiesActivity!!.get()!!
        val acceptString = if (cancelBtnText != null){
            cancelBtnText
        }
        else{
            "OK"
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder
            .setTitle(titleString)
            .setMessage(messageString)
            .setNegativeButton(acceptString) { dialogInterface, i -> }

        val dialog: AlertDialog = builder.create()
        // Back presses and outside taps do not close the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog!!.show()
        // AlertDialog creates its buttons on show, so tinting must come after show.
        val negativeButton = dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setTextColor(ContextCompat.getColor(activity, com.evdato.R.color.tintColor))

    }

    /**
     * Multiplies by the context's display density; for example, 16.8 dp at density 3 gives 50.4
     * px.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Returns how much taller the real display is than the usable area, or 0 when it is not
     * taller. For example, real 2340 and usable 2214 give 126. Before Android 4.2 the result is
     * always 0.
     */
    private fun getSoftButtonsBarHeight(): Int {
        if (softButtonsHeight != -1) return softButtonsHeight
        val activity = closeTiesActivity!!.get()!!
        //
        var result = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val metrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(metrics)
            val usableHeight = metrics.heightPixels
            // The same DisplayMetrics object is refilled, so usableHeight must be read first.
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            val realHeight = metrics.heightPixels
            if (realHeight > usableHeight) result = realHeight - usableHeight
            softButtonsHeight = result
            return result
        }
        softButtonsHeight = 0
        return 0
    }

    /**
     * Ids equal positions, so an entry that moves to another position gets a different id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every cell uses the one layout inflated in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Holds the cell's views, the bound map and the picture strip's adapter, which is reused
     * across binds. The viewer, overlay, photo and player fields here are separate from the
     * adapter's fields of the same names.
     */
    class CloseTiesViewHolder(
        val rootView: View,
        statusUpdateLabel: androidx.appcompat.widget.AppCompatTextView,
        unreadDotView: View,
        statusImagesGridView: HorizontalGridView,
        statusUpdateImagesCell: ConstraintLayout,
        theOtherPersonNameTextView: androidx.appcompat.widget.AppCompatTextView,
        theOtherPersonAccountTextView: androidx.appcompat.widget.AppCompatTextView,
        statusUpdateFooterCell: ConstraintLayout,
        var closeTie: Map<String, Any?>?,
        ) : RecyclerView.ViewHolder(rootView) {

        // status update cell outlets:
        val statusUpdateLabel = statusUpdateLabel
        val unreadDotView = unreadDotView
        val statusImagesGridView = statusImagesGridView
        val statusUpdateImagesCell = statusUpdateImagesCell

        // footer cell outlets:
        val theOtherPersonNameTextView = theOtherPersonNameTextView
        val theOtherPersonAccountTextView = theOtherPersonAccountTextView
        val statusUpdateFooterCell = statusUpdateFooterCell

        /**
         * Setting this immediately updates the dot and the label inset.
         */
        var hasUnreadStatusUpdate: Boolean = false
            set(newValue) {
                field = newValue
                updateStatusUpdateUnreadDot()
            }

        /**
         * Created on this holder's first bind and reused after recycling.
         */
        var statusImagesGridViewAdapter: CloseTiePicturesHorizontalGridViewAdaptor? = null

        var overlayView: AttachmentOverlayView? = null
        var viewer: StfalconImageViewer<Attachment>? = null
        var downloadedPhotos: MutableList<Attachment> = mutableListOf()
        val audioPlayers: MutableMap<String, MediaPlayer> = mutableMapOf()
        

        /**
         * An unread entry shows the dot and insets the label by 38 dp; otherwise the dot is gone
         * and the inset is 16.8 dp. At density 3 that is 114 px or 50 px. Margins are only reset
         * when they differ, which avoids needless layout requests.
         */
        fun updateStatusUpdateUnreadDot() {
            if (hasUnreadStatusUpdate){
                unreadDotView.setVisibility(View.VISIBLE)
                val statusUpdateLabelLayoutParams = statusUpdateLabel.layoutParams as ConstraintLayout.LayoutParams
                val newLeadingInset = (38f*statusUpdateLabel.context.resources.displayMetrics.density).toInt()
                if (statusUpdateLabelLayoutParams.leftMargin != newLeadingInset){
                    statusUpdateLabelLayoutParams.setMargins(newLeadingInset, statusUpdateLabelLayoutParams.topMargin, statusUpdateLabelLayoutParams.rightMargin, statusUpdateLabelLayoutParams.bottomMargin)
                    statusUpdateLabel.requestLayout()
                }
            }
            else{
                unreadDotView.setVisibility(View.GONE)
                val statusUpdateLabelLayoutParams = statusUpdateLabel.layoutParams as ConstraintLayout.LayoutParams
                val newLeadingInset = (16.8f*statusUpdateLabel.context.resources.displayMetrics.density).toInt()
                if (statusUpdateLabelLayoutParams.leftMargin != newLeadingInset){
                    statusUpdateLabelLayoutParams.setMargins(newLeadingInset, statusUpdateLabelLayoutParams.topMargin, statusUpdateLabelLayoutParams.rightMargin, statusUpdateLabelLayoutParams.bottomMargin)
                    statusUpdateLabel.requestLayout()
                }
            }
        }

        /**
         * Lets the RecyclerView selection library map a touch to this row; both the position and
         * the selection key come from adapterPosition.
         */
        val itemDetails: ItemDetailsLookup.ItemDetails<Long?>
            /**
             * Method to provide itemDetails which will be used by Recycler view
             * to find the pressed item
             */
            get() = object : ItemDetailsLookup.ItemDetails<Long?>() {
                /**
                 * Method to provide position of a row item
                 *
                 * @return position of pressed item in recycler view
                 */
                override fun getPosition(): Int {
                    // adapterPosition is -1 (NO_POSITION) while the holder is not bound to an
                    // item.
                    return adapterPosition
                }

                /**
                 * Method to provide a unique index in which
                 * we store pressed item in our tracker
                 *
                 * @return position of item we stored in our tracker
                 */
                override fun getSelectionKey(): Long? {
                    // The key equals the position, so selection state follows positions rather
                    // than entries.
                    return adapterPosition.toLong()
                }

                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    // Any touch on the row counts as being inside the selection hotspot.
                    return true
                }
            }

    }
}
