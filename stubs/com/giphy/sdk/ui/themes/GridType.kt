// Stand-in for the Giphy SDK's GridType (com.giphy.sdk:ui, not served).
package com.giphy.sdk.ui.themes

enum class GridType { waterfall }
