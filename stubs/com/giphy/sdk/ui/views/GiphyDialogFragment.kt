// Stand-in for the Giphy SDK's GiphyDialogFragment (com.giphy.sdk:ui, not served): asks for a GIF URL and hands it to the listener.
package com.giphy.sdk.ui.views

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.giphy.sdk.core.models.Image
import com.giphy.sdk.core.models.Images
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType

class GiphyDialogFragment : DialogFragment() {
    interface GifSelectionListener {
        fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType)
        fun onDismissed(selectedContentType: GPHContentType)
        fun didSearchTerm(term: String)
    }

    var gifSelectionListener: GifSelectionListener? = null
    private var settings = GPHSettings(GridType.waterfall, GPHTheme.Light)

    /**
     * This stub only asks for a GIF URL, unlike the Giphy SDK, which shows a searchable GIF grid.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val urlText = EditText(requireContext())
        urlText.hint = "GIF URL"
        urlText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        return AlertDialog.Builder(requireContext())
            .setView(urlText)
            .setPositiveButton("Select") { _, _ ->
                val url = urlText.text.toString().trim()
                if (url.isNotEmpty()) gifSelectionListener?.onGifSelected(Media(Images(Image(url))), null, settings.mediaTypeConfig.first())
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        gifSelectionListener?.onDismissed(settings.mediaTypeConfig.first())
    }

    companion object {
        /**
         * apiKey is ignored in this stub; the Giphy SDK uses it for its requests.
         */
        fun newInstance(settings: GPHSettings, apiKey: String): GiphyDialogFragment =
            GiphyDialogFragment().also { it.settings = settings }
    }
}
