/*
 * Supplies a RecyclerView with square thumbnails, one per entry in the status_urls list of the
 * MessagingDetailFragment held through a weak reference. Each bind sizes the image to
 * horizontalGridViewHeight and sets a right gap on every cell except the last. It then picks a
 * source: a fixed audio preview, a GIF, a local file, or the remote URL. Every method dereferences
 * the reference with !!, so the fragment and its activity must still exist whenever the
 * RecyclerView calls in.
 */
package com.evdato

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.lang.ref.WeakReference

class HorizontalGridViewAdaptor(var horizontalGridViewHeight: Int, val messagingDetailFragment: WeakReference<MessagingDetailFragment>) : RecyclerView.Adapter<HorizontalGridViewAdaptor.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return messagingDetailFragment.get()!!.status_urls.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated with a null parent, so the layout params of the XML root are not applied
        // against the RecyclerView.
        return ViewHolder(LayoutInflater.from(messagingDetailFragment.get()!!.activity as AppCompatActivity).inflate(R.layout.fragment_messaging_detail_photo_cell_horizontal_grid, null) as ConstraintLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemView = holder.itemView
        val status_urls = messagingDetailFragment.get()!!.status_urls

        val imageView = itemView.findViewById<AppCompatImageView>(R.id.photoImageView)!!

        val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        // requestLayout is called only when both dimensions differ from the target, so an
        // already-sized recycled view is not laid out again.
        if ((layoutParams.height != horizontalGridViewHeight) && (layoutParams.width != horizontalGridViewHeight)) {
            layoutParams.height = horizontalGridViewHeight
            layoutParams.width = horizontalGridViewHeight
            imageView.requestLayout()
        }

        // Margins are set in both branches because a recycled holder may still carry the margin
        // chosen for another position.
        if (position == status_urls!!.size - 1) {
            val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
            if (layoutParams.rightMargin != 0) {
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, 0, layoutParams.bottomMargin)
                imageView.requestLayout()
            }
        } else { // leave a small gap to the right of every cell but the last
            val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
            // toInt truncates: at density 2.0 this gives 1 pixel, but below density 2.0 it gives 0
            // and no gap shows.
            val paddingPixels = (0.5f * itemView.context.resources.displayMetrics.density).toInt()
            if (layoutParams.rightMargin != paddingPixels) {
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, paddingPixels, layoutParams.bottomMargin)
                imageView.requestLayout()
            }
        }


        val status_url = status_urls[position]
        // A substring test, case ignored, so the extension may appear anywhere in the URL; .m4a is
        // checked before .gif.
        if (status_url.contains(".m4a", ignoreCase = true)) {
            imageView.setImageResource(R.drawable.audio_file_preview)
        } else if (status_url.contains(".gif", ignoreCase = true)) {
            Glide.with(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                    .asGif()
                    .load(status_url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView)
        } else {
            // Other URLs are treated as sub-URLs, expanded to a full URL, then mapped to a local
            // file path by SendMessageSingleton.
            val fullURLString = SendMessageSingleton.getInstance(messagingDetailFragment.get()!!.activity as AppCompatActivity).fullUrlGivenSubURL(status_url)
            val imageFileLocalPath = SendMessageSingleton.getInstance(messagingDetailFragment.get()!!.activity as AppCompatActivity).imageFileLocalPathGivenDownloadURL(fullURLString, messagingDetailFragment.get()!!.activity as AppCompatActivity)
            val localFile = File(imageFileLocalPath)
            // A copy on disk is used first; otherwise Glide fetches the full URL, and DATA caching
            // keeps the fetched original bytes.
            if (localFile.exists()) {
                Glide.with(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                        .load(File(localFile.absolutePath))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imageView)
            } else {
                Glide.with(messagingDetailFragment.get()!!.activity as AppCompatActivity)
                        .load(fullURLString)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imageView)
            }
        }
    }
}
