/*
 * Measures a ConstraintLayout cell as a square by passing the width spec as the height spec, so
 * height follows width. Cells not flagged as being in the last row are made slightly taller.
 */
package com.evdato

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.roundToInt

class HeaderGridViewSquareConstraintLayout : ConstraintLayout {
    /**
     * Read in onMeasure, so it must be set before the cell is measured.
     */
    var isInLastRow = false

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isInLastRow) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else { // add a little extra height so rows other than the last are spaced apart
            // MeasureSpec keeps the size in its low bits, so adding pixels raises the size: at
            // density 3.0, 0.5 × 3 = 1.5 rounds to 2 pixels taller.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec + (0.5f * context.resources.displayMetrics.density).roundToInt())
        }
    }
}
