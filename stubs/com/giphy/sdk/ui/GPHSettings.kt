// Stand-in for the Giphy SDK's GPHSettings (com.giphy.sdk:ui, not served): the options handed to GiphyDialogFragment.
package com.giphy.sdk.ui

import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType

class GPHSettings(var gridType: GridType, var theme: GPHTheme) {
    var mediaTypeConfig: Array<GPHContentType> = arrayOf(GPHContentType.gif)
    var rating: RatingType = RatingType.unrated
}
