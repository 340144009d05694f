/*
 * Shows the activity's status_urls list as a horizontal strip of square cells, followed by one
 * trailing add cell, and lets the user add or remove entries. getItemCount and getItemViewType
 * both read status_urls from the weakly referenced TruthActivity, so the add cell always sits at
 * index status_urls.size. onCreateViewHolder inflates either a photo cell or the add cell, and
 * onBindViewHolder sizes each cell to horizontalGridViewHeight and fills it. The add cell opens a
 * four-option bottom sheet: three options start activities whose results TruthActivity handles by
 * request code, and the Giphy option appends a URL directly.
 */
package com.evdato

import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.lang.ref.WeakReference

/**
 * horizontalGridViewHeight is used as both the width and the height of every cell, so cells are
 * square. truthActivity is weak and is dereferenced with !! on each use, so every call here
 * requires the activity to still be alive.
 */
class HorizontalGridViewAdaptorTruth (    var horizontalGridViewHeight:Int,  val truthActivity: WeakReference<TruthActivity>) : RecyclerView.Adapter<HorizontalGridViewAdaptorTruth.ViewHolder>() {

    /**
     * Keeps no view references; onBindViewHolder looks up child views from itemView on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun getItemCount(): Int {
        // Adds one slot for the trailing add cell. With three URLs the count is 4: positions 0 to
        // 2 are photos and position 3 is the add cell.
        return truthActivity.get()!!.status_urls.size+1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // getItemViewType returns 0 for every position below status_urls.size, so this branch
        // builds photo cells.
        if (viewType == 0) {
            // Inflated with a null parent, so the inflater does not apply layout params from the
            // root's XML attributes.
            val photoCell = LayoutInflater.from(truthActivity.get()!!).inflate(R.layout.fragment_messaging_detail_photo_cell_horizontal_grid, null) as ConstraintLayout
            val xBtn = photoCell.findViewById<AppCompatImageButton>(R.id.xBtn)!!
            // Makes the delete button visible on every photo cell; onBindViewHolder wires its
            // click.
            xBtn.visibility = View.VISIBLE
            return HorizontalGridViewAdaptorTruth.ViewHolder(photoCell)
        } else {
            // + cell
            val addCell = LayoutInflater.from(truthActivity.get()!!).inflate(R.layout.fragment_messaging_detail_photo_cell_horizontal_grid_add, null) as ConstraintLayout
            val grayBackground = addCell.findViewById<ConstraintLayout>(R.id.grayBackground)!!
            // Belongs to this add cell and is captured by the listener. It stops a second sheet
            // from opening while one is shown, and every option callback resets it.
            var isShowingBottomSheet = false
            grayBackground.setOnClickListener {
                // Resolved at click time, not when the holder was created.
                val truthActivity = this@HorizontalGridViewAdaptorTruth.truthActivity.get()!!
                if (isShowingBottomSheet == false) {

                    isShowingBottomSheet = true

                    val modalBottomSheet = ModalBottomSheet4Options()
                    modalBottomSheet.firstOptionTitle = "Photo Library"
                    modalBottomSheet.secondOptionTitle = "Camera"
                    modalBottomSheet.thirdOptionTitle = "A Square Image"
                    modalBottomSheet.fourthOptionTitle = "Giphy"

                    modalBottomSheet.bottomSheetOnClickListener = object : ModalBottomSheet4Options.BottomSheet4OptionsOnClickListener {
                        override fun cancelBtnPressed() {
                            modalBottomSheet.dismiss()
                            isShowingBottomSheet = false
                        }
                        override fun firstBtnPressed() {
                            isShowingBottomSheet = false
                            modalBottomSheet.dismiss()
                            // photo library
                            val intent = Intent(Intent.ACTION_PICK)
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            // Allows multiple selection; TruthActivity receives the result under
                            // PHOTO_LIBRARY_MULTIPLE_REQUEST_CODE.
                            truthActivity.startActivityForResult(intent, truthActivity.PHOTO_LIBRARY_MULTIPLE_REQUEST_CODE)
                        }
                        override fun secondBtnPressed() {
                            isShowingBottomSheet = false
                            modalBottomSheet.dismiss()

                            // camera:
                            val values = ContentValues()
                            // Inserts an empty MediaStore image row first so the camera app writes
                            // into that URI. It is kept on the activity so its result handling can
                            // find the captured image afterwards.
                            truthActivity.cameraImageURI = truthActivity.contentResolver.insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  values);
                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, truthActivity.cameraImageURI)
                            truthActivity.startActivityForResult(intent, truthActivity.CAMERA_REQUEST_CODE)
                        }
                        override fun thirdBtnPressed() {
                            isShowingBottomSheet = false
                            modalBottomSheet.dismiss()

                            // a square image
                            val intent = Intent(Intent.ACTION_PICK)
                            intent.setType("image/*")
                            // Single pick without EXTRA_ALLOW_MULTIPLE, under
                            // PHOTO_LIBRARY_REQUEST_CODE, which is separate from the multiple-pick
                            // code.
                            truthActivity.startActivityForResult(intent, truthActivity.PHOTO_LIBRARY_REQUEST_CODE)
                        }

                        override fun fourthBtnPressed() {
                            isShowingBottomSheet = false
                            modalBottomSheet.dismiss()

                            // Giphy
                            val settings = GPHSettings(GridType.waterfall, theme = GPHTheme.Light)
                            // Sets which content tabs the picker offers: GIFs, stickers, text,
                            // emoji and recents.
                            settings.mediaTypeConfig = arrayOf(GPHContentType.gif, GPHContentType.sticker, GPHContentType.text, GPHContentType.emoji, GPHContentType.recents)
                            settings.rating = RatingType.unrated
                            val dialog = GiphyDialogFragment.newInstance(settings, "YOUR_GIPHY_API_KEY")
                            dialog.gifSelectionListener = object : GiphyDialogFragment.GifSelectionListener {
                                override fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType) {
                                    // user selected a gif, sticker, or text
                                    if (media.images.original != null && media.images.original!!.gifUrl != null) {

                                        // Adds a String entry. onBindViewHolder sends it through
                                        // Glide's GIF path if it contains ".gif", and otherwise
                                        // through the SendMessageSingleton URL path.
                                        truthActivity.status_urls.add(media.images.original!!.gifUrl!!)
                                        // The refresh goes through the activity's
                                        // statusImagesGridViewAdapter field, not through this
                                        // adapter directly.
                                        truthActivity.statusImagesGridViewAdapter!!.notifyDataSetChanged()
                                    }
                                }

                                override fun didSearchTerm(term: String) {

                                }

                                override fun onDismissed(selectedContentType: GPHContentType) {

                                }
                            }
                            // Shown on the activity's fragment manager, so the dialog's lifecycle
                            // follows the activity and not this adapter.
                            dialog.show(truthActivity.supportFragmentManager, "gifs_dialog")
                        }
                    }
                    modalBottomSheet.show(truthActivity.supportFragmentManager,
                        "ModalBottomSheet")
                }
            }
            return HorizontalGridViewAdaptorTruth.ViewHolder(addCell)
        }
    }
    override fun getItemViewType (position: Int): Int {
        // The last position is the add cell (type 1). With an empty list, position 0 is the add
        // cell and the only item.
        if (position == truthActivity.get()!!.status_urls.size) {
            return 1
        } else {
            return 0
        }
    }
    override fun onBindViewHolder(holder: HorizontalGridViewAdaptorTruth.ViewHolder, position: Int) {

        val item = holder.itemView
        // Uses the same index test as getItemViewType, so at this position the holder holds the
        // add-cell layout that contains plusLabel.
        if (position == truthActivity.get()!!.status_urls.size) {
            val plusLabel = item.findViewById<AppCompatTextView>(R.id.plusLabel)!!
            val cellParams = plusLabel.layoutParams as ConstraintLayout.LayoutParams
            // Resizes only when both dimensions differ from the target, then calls requestLayout
            // so the changed params take effect.
            if (cellParams.height != horizontalGridViewHeight && cellParams.width != horizontalGridViewHeight) {
                cellParams.height = horizontalGridViewHeight
                cellParams.width = horizontalGridViewHeight
                plusLabel.requestLayout()
            }

        } else {

            val photoImageView: AppCompatImageView = item.findViewById<AppCompatImageView>(R.id.photoImageView)!!
            val cellParams = photoImageView.layoutParams as ConstraintLayout.LayoutParams
            if (cellParams.height != horizontalGridViewHeight && cellParams.width != horizontalGridViewHeight) {
                cellParams.height = horizontalGridViewHeight
                cellParams.width = horizontalGridViewHeight
                photoImageView.requestLayout()
            }

            // The photo just before the add cell gets a zero right margin; every other photo gets
            // half a dp.
            if (position == truthActivity.get()!!.status_urls.size - 1) {
                // last one
                val cellParams = photoImageView.layoutParams as ConstraintLayout.LayoutParams
                // Changes layout only when the margin differs, so rebinding a recycled cell does
                // not request layout needlessly.
                if (cellParams.rightMargin != 0) {
                    cellParams.setMargins(cellParams.leftMargin, cellParams.topMargin, 0, cellParams.bottomMargin)
                    photoImageView.requestLayout()
                }

            } else {
                val cellParams = photoImageView.layoutParams as ConstraintLayout.LayoutParams
                // Half a dp in pixels, truncated: density 2.0 gives 1 px, and density 1.0 gives
                // 0.5, which truncates to 0 px.
                val dp = (item.context.resources.displayMetrics.density * 0.5f).toInt()
                if (cellParams.rightMargin != dp) {
                    cellParams.setMargins(cellParams.leftMargin,cellParams.topMargin,dp,cellParams.bottomMargin)
                    photoImageView.requestLayout()
                }
            }

            // Delete btn:
            val xBtn = item.findViewById<AppCompatImageButton>(R.id.xBtn)!!
            // Stores the bound position in the button's tag; the click handler removes that index
            // from status_urls and then refreshes the whole list.
            xBtn.tag = position
            xBtn.setOnClickListener(View.OnClickListener { view ->
                truthActivity.get()!!.status_urls.removeAt(view.tag as Int)
                truthActivity.get()!!.statusImagesGridViewAdapter!!.notifyDataSetChanged()
            })

            // image bytes
            val aImageFileOrUrl = truthActivity.get()!!.status_urls[position]
            if (aImageFileOrUrl is ByteArray) {
                val aByteArray = aImageFileOrUrl
                // Decodes the whole byte array into a bitmap during the bind, without going
                // through Glide.
                photoImageView.setImageDrawable(BitmapDrawable(truthActivity.get()!!.resources, BitmapFactory.decodeByteArray(aByteArray, 0, aByteArray.size)))
            } else {
                // audio file
                val aString = aImageFileOrUrl as String
                // Case-insensitive substring test: any string containing ".m4a" shows a fixed
                // audio preview and loads nothing.
                if (aString.contains(".m4a", true)) {
                    photoImageView.setImageResource(R.drawable.audio_file_preview)
                } else {
                    // image file
                    if (aString.contains(".gif", true)) {
                        // DiskCacheStrategy.DATA caches the original source bytes on disk rather
                        // than transformed results.
                        Glide.with(truthActivity.get()!!).asGif().load(aString).diskCacheStrategy(DiskCacheStrategy.DATA).into(photoImageView)
                    } else {
                        // All other strings are treated as sub-URLs. The singleton expands the
                        // string to a full URL and then maps that URL to the local path where a
                        // downloaded copy would be stored.
                        val fullUrl = SendMessageSingleton.getInstance(truthActivity.get()!!).fullUrlGivenSubURL(aString)
                        val localImageFileName = SendMessageSingleton.getInstance(truthActivity.get()!!).imageFileLocalPathGivenDownloadURL(fullUrl, truthActivity.get()!!)
                        val localImageFile = File(localImageFileName)
                        // Uses the local copy when it exists; otherwise Glide fetches the full URL
                        // over the network.
                        if (localImageFile.exists()) {
                            // display image from cache
                            Glide.with(truthActivity.get()!!).load(File(localImageFile.absolutePath)).diskCacheStrategy(DiskCacheStrategy.DATA).into(photoImageView)
                        } else {
                            Glide.with(truthActivity.get()!!).load(fullUrl).diskCacheStrategy(DiskCacheStrategy.DATA).into(photoImageView)
                        }
                    }
                }
            }
        }
    }

}
