/*
 * Supplies the cells for a grid of attachment URLs in reverse order, so position 0 shows the last
 * URL in file_urls. Each cell gets a bottom margin of 0.5dp, except cells in the final row of
 * three, which get none. The cell's image is chosen from the URL: a bundled audio preview, an
 * animated GIF, or for other files a local copy if one exists, otherwise the full URL resolved
 * through SendMessageSingleton. The fragment is held weakly, and each use in getView dereferences
 * it with !!, so views must only be requested while that fragment is alive and attached to an
 * activity.
 */
package com.evdato

import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdato.singletons.SendMessageSingleton

import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

// A class to populate rows, each row containing 3 photo boxes
class MessageDetailListAdapter(val file_urls : List<String>, val truth_identifier : String, private val messagingDetailFragment: WeakReference<MessagingDetailFragment>) : ListAdapter {

    override fun getCount(): Int {
        return file_urls.size
    }

    override fun isEmpty(): Boolean {
        return file_urls.isEmpty()
    }

    override fun getItem(position: Int): Any {
        // Example: with 5 URLs, position 0 returns index 4 and position 4 returns index 0.
        return file_urls[file_urls.size - 1 - position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        // Reuses the recycled cell when one is given; otherwise it inflates a new one without a
        // parent.
        val cell : HeaderGridViewSquareConstraintLayout = view as HeaderGridViewSquareConstraintLayout? ?: run {
            val convertViewAsAny =
                LayoutInflater.from(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                    .inflate(R.layout.fragment_messaging_detail_photo_cell, null)
            convertViewAsAny as HeaderGridViewSquareConstraintLayout
        }

        val photoImageView = cell.findViewById<AppCompatImageView>(R.id.photoImageView)!!

        // Remove margin on bottom of photo image views in last row
        if (position / 3 + 1 == Math.ceil(file_urls.size/3.0).roundToInt()) {
            val layoutParams = photoImageView.layoutParams as ConstraintLayout.LayoutParams
            // The margin is changed only when it differs, so a cell that already has the right
            // margin triggers no extra layout pass.
            if (layoutParams.bottomMargin != 0 ) {
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0)
                photoImageView.requestLayout()
            }
            // The flag is set on every call, so a recycled cell never keeps the value from its
            // previous position.
            cell.isInLastRow = true
        } else {
            val layoutParams = photoImageView.layoutParams as ConstraintLayout.LayoutParams
            // The result is truncated. At density 3.0 it gives 1 pixel, from 1.5. At density 1.0
            // it gives 0.
            val bottomMarginInt = (0.5f * cell.context.resources.displayMetrics.density).toInt()
            if (layoutParams.bottomMargin != bottomMarginInt ) {
                layoutParams.setMargins(
                    layoutParams.leftMargin,
                    layoutParams.topMargin,
                    layoutParams.rightMargin,
                    bottomMarginInt
                ) // 0.5dp as pixels = 0.5 * density
                photoImageView.requestLayout()
            }
            cell.isInLastRow = false
        }

        // Uses the same reversed index as getItem.
        val fileURL: String = file_urls[file_urls.size - 1 - position]
        // Matches are case-insensitive and can occur anywhere in the URL. The audio check runs
        // first, so a URL that contains both ".m4a" and ".gif" shows the audio preview.
        if (fileURL.contains(".m4a",true)) {
            photoImageView.setImageResource(R.drawable.audio_file_preview)
        } else if (fileURL.contains(".gif",true)) {
            // GIFs load straight from fileURL, without resolving it through SendMessageSingleton.
            Glide.with(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                .asGif()
                .load(fileURL)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(photoImageView)
        } else {
            // Builds the full download URL from the sub-URL and this adapter's truth_identifier.
            // The local path is then derived from that full URL.
            val fullURL =
                SendMessageSingleton.getInstance(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                    .fullUrlGivenSubURL(fileURL, truth_identifier)
            val imageLocalPathString: String =
                SendMessageSingleton.getInstance(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                    .imageFileLocalPathGivenDownloadURL(
                        fullURL,
                        messagingDetailFragment.get()!!.activity as AppCompatActivity
                    )
            val imageLocalPath = File(imageLocalPathString)
            // A file already on disk is preferred over fetching the remote URL.
            if (imageLocalPath.exists()) {
                Glide.with(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                    .load(File(imageLocalPath.absolutePath))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(photoImageView)
            } else {
                Glide.with(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                    .load(fullURL)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(photoImageView)
            }
        }
        return cell
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    /**
     * Observers are ignored, so no data-set change is ever reported. The content stays fixed at
     * the list passed to the constructor.
     */
    override fun registerDataSetObserver(observer: DataSetObserver?) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {}
}
