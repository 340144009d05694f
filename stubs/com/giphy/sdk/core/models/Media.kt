// Stand-in for the Giphy SDK's Media model (com.giphy.sdk:ui, not served): a GIF reduced to its original rendition's URL.
package com.giphy.sdk.core.models

class Image(var gifUrl: String? = null)

class Images(var original: Image? = null)

class Media(val images: Images)
