/*
 * A RecyclerView adapter that shows one square thumbnail per entry in status_urls in a horizontal
 * row. Cells are inflated and loaded using the context of statusImagesGridView from a weakly held
 * CloseTiesViewHolder, so that holder must still be reachable whenever cells are created or bound,
 * or the !! throws. Binding sizes the image, sets a gap between cells, and then picks an image
 * source from the URL text.
 */
package com.evdato

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.lang.ref.WeakReference

class CloseTiePicturesHorizontalGridViewAdaptor(var status_urls: List<String>, var horizontalGridViewHeight: Int, var closeTieViewHolder: WeakReference<CloseTiesAdapter.CloseTiesViewHolder>) : RecyclerView.Adapter<CloseTiePicturesHorizontalGridViewAdaptor.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun getItemCount(): Int {
        return(status_urls.size);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mHolder = closeTieViewHolder.get()!!
        // Inflated with no parent; the RecyclerView attaches the cell itself later.
        val viewItem = LayoutInflater.from(mHolder.statusImagesGridView.context).inflate(R.layout.fragment_messaging_detail_photo_cell_horizontal_grid, null) as ConstraintLayout
        return ViewHolder(viewItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewItem = holder.itemView
        val photoImageView : AppCompatImageView = viewItem.findViewById(R.id.photoImageView)
        val layoutParams = photoImageView.layoutParams as ConstraintLayout.LayoutParams
        // Each thumbnail is a square whose side is horizontalGridViewHeight. Layout is requested
        // only when params change, since recycled cells may already carry the size.
        if((layoutParams.height != horizontalGridViewHeight) &&
            (layoutParams.width != horizontalGridViewHeight)){
            layoutParams.height = horizontalGridViewHeight
            layoutParams.width = horizontalGridViewHeight
            photoImageView.requestLayout()
        }

        // The last cell has no right margin, so no gap trails the row.
        if(position == (status_urls.size - 1)){
            //no right margin
            val layoutParams2 = photoImageView.layoutParams as ConstraintLayout.LayoutParams
            if(layoutParams2.rightMargin != 0) {
                layoutParams2.setMargins(layoutParams2.leftMargin,layoutParams2.topMargin,0,layoutParams2.bottomMargin)
                photoImageView.requestLayout()
            }
        }
        else{
            val layoutParams2 = photoImageView.layoutParams as ConstraintLayout.LayoutParams
            val density = viewItem.context.resources.displayMetrics.density
            // Half a dp in pixels, truncated: density 3.0 gives 1 px, density 1.0 gives 0.
            val rightMargin = (0.5F * density).toInt()
            if(layoutParams2.rightMargin != rightMargin) {
                layoutParams2.setMargins(layoutParams2.leftMargin,layoutParams2.topMargin,rightMargin,layoutParams2.bottomMargin)
                photoImageView.requestLayout()
            }
        }


        //set the image
        val status_url = status_urls.get(position)
        // Matching is case-insensitive and anywhere in the string, and it is checked first. A URL
        // containing both ".m4a" and ".gif" shows the audio preview.
        if(status_url.contains(".m4a", true)) {
            photoImageView.setImageResource(R.drawable.audio_file_preview)
        }
        else if(status_url.contains(".gif", true)) {
            val mHolder = closeTieViewHolder.get()!!
            // asGif keeps the image animated, and DATA caches the fetched source bytes on disk.
            Glide.with(mHolder.statusImagesGridView.context).asGif()
                    .load(status_url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(photoImageView);
        }else{

            val messagingSingleton = SendMessageSingleton.getInstance((closeTieViewHolder.get()!!.statusImagesGridView.context))
            // The stored value is a sub-URL. It is expanded to a full URL, which is then mapped to
            // a local file path.
            val fullURL = messagingSingleton.fullUrlGivenSubURL(status_url)
            val imageFileLocalPathGivenURL = messagingSingleton.imageFileLocalPathGivenDownloadURL(fullURL, (closeTieViewHolder.get()!!.statusImagesGridView.context))
            val file = File(imageFileLocalPathGivenURL)
            // A copy already on disk is loaded from the file; otherwise the full URL is fetched
            // over the network.
            if(file.exists()) {

                Glide.with(closeTieViewHolder.get()!!.statusImagesGridView.context)

                        .load(File(file.absolutePath))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(photoImageView);
            }
            else {

                Glide.with(closeTieViewHolder.get()!!.statusImagesGridView.context)

                        .load(fullURL)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(photoImageView);
            }


        }


    }
}
