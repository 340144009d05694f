/*
 * A NestedScrollView whose height is capped. Each constructor turns the 150 dp default into pixels
 * once, and onMeasure rewrites the height constraint from the parent so the view never measures
 * taller than that cap.
 */
package com.evdato

import android.content.Context
import android.util.AttributeSet

import androidx.core.widget.NestedScrollView

class NestedScrollViewMaxHeight : NestedScrollView {
    /**
     * Starts in dp and is multiplied by density in every constructor, so afterwards it holds
     * pixels, e.g. 150 dp at density 2.0 gives 300 px.
     */
    private var maximumHeight = 150

    constructor(context: Context) : super(context) {

        maximumHeight = (maximumHeight * resources.displayMetrics.density).toInt()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs
    ) {

        maximumHeight = (maximumHeight * resources.displayMetrics.density).toInt()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {

        maximumHeight = (maximumHeight * resources.displayMetrics.density).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec

        // A cap of zero or less leaves the parent's spec untouched.
        if (maximumHeight > 0) {
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // UNSPECIFIED becomes AT_MOST the cap. AT_MOST and EXACTLY keep their mode but take
            // the smaller size, e.g. EXACTLY 500 px with a 300 px cap becomes EXACTLY 300 px.
            when (MeasureSpec.getMode(heightMeasureSpec)) {
                MeasureSpec.UNSPECIFIED -> heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(maximumHeight, MeasureSpec.AT_MOST)
                MeasureSpec.AT_MOST -> heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Math.min(height, maximumHeight),
                    MeasureSpec.AT_MOST
                )
                MeasureSpec.EXACTLY -> heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Math.min(height, maximumHeight),
                    MeasureSpec.EXACTLY
                )
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
