/*
 * A Glide listener tied to one attachment URL and one message view holder. When its load ends, in
 * either success or failure, it hides the holder's progress bar and clears its loading flag. It
 * does this only if the holder is still bound to the same URL, so a holder that was rebound to a
 * newer image keeps showing that image's progress. Both callbacks return false, which lets Glide
 * go on with its default handling of the target.
 */
package com.evdato

import android.graphics.drawable.Drawable
import android.view.View

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class MessageListAdapterAttachmentImageRequestListener(
    private val fullURL: String,
    private val truthMessageListViewHolder: MessageListAdapter.TruthMessageListViewHolder
) : RequestListener<Drawable> {

    // If @truthMessageListViewHolder is bound to an image other than the failed fullURL,
    // then do nothing visibly, they'll probably be watching the new image loading
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        if (fullURL == truthMessageListViewHolder.attachmentImageUrl) {
            truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE
            truthMessageListViewHolder.loadingImage = false
        }
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // The same URL guard as onLoadFailed, so a late success for an earlier URL leaves a
        // rebound holder's progress bar untouched.
        if (fullURL == truthMessageListViewHolder.attachmentImageUrl) {
            truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE
            truthMessageListViewHolder.loadingImage = false
        }
        return false
    }
}
