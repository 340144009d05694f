package com.evdato

import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.views.GiphyDialogFragment

class MessagingFragmentGifSelectionListener(
    private val fragment: MessagingFragment
) : GiphyDialogFragment.GifSelectionListener {
    override fun didSearchTerm(term: String) {
        //your user has performed a search. You can use this to do analytics/logging/NUX
    }

    // Called when the user taps a gif; attaches its original rendition when it has a URL.
    override fun onGifSelected(
        media: Media,
        searchTerm: String?,
        selectedContentType: GPHContentType
    ) {
        if (media.images.original != null && (media.images.original!!.gifUrl != null)) fragment.messageInput.addJustOneSetOthersNilAttachment(
            null,
            null,
            null,
            false,
            media.images.original!!.gifUrl
        )
    }

    override fun onDismissed(selectedContentType: GPHContentType) {
        //this is called once the dialog has been dismissed and will return the last content type the user was on
    }
}
