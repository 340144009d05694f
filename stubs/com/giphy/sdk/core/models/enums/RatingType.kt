// Stand-in for the Giphy SDK's RatingType (com.giphy.sdk:ui, not served).
package com.giphy.sdk.core.models.enums

enum class RatingType { unrated }
