/*
 * Draws one fixed string as a Drawable, centred in its bounds and shifted by optional x and y
 * offsets. The text is measured once at construction to fix the intrinsic size. Alpha and
 * colour-filter calls change the shared paint and apply on the next draw.
 */
package com.evdato.others

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue

class ActionButtonTextDrawable(res: Resources, private val text: CharSequence, private val textColor: Int, private val fontSize: Float, typeFace: Typeface?, val yOffset: Float = 0F, val xOffset: Float = 0F) : Drawable() {

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val theIntrinsicWidth: Int
    private val theIntrinsicHeight: Int

    init {

        this.paint.color = this.textColor
        this.paint.textAlign = Paint.Align.CENTER
        this.paint.typeface = typeFace
        // Converting the size as sp makes it follow the user's font scale as well as screen
        // density.
        this.paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.fontSize, res.displayMetrics)

        var intrinsicRect: Rect = Rect()
        this.paint.getTextBounds(this.text.toString(), 0, this.text.length, intrinsicRect)
        this.theIntrinsicWidth = intrinsicRect.width()
        this.theIntrinsicHeight = intrinsicRect.height()
    }

    override fun draw(canvas: Canvas) {
        val bounds = this.bounds
        // Centre alignment handles x; subtracting half of descent plus ascent, where ascent is
        // negative, lowers the baseline so the text sits vertically centred.
        canvas.drawText(this.text,0,this.text.length,bounds.centerX().toFloat()+xOffset, bounds.centerY().toFloat() - (this.paint.descent() + this.paint.ascent()) / 2 + yOffset, this.paint)
    }

    override fun setAlpha(alpha: Int) {
        this.paint.alpha = alpha
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        this.paint.colorFilter = colorFilter
    }

    override fun getIntrinsicWidth(): Int {
        return this.theIntrinsicWidth
    }
    override fun getIntrinsicHeight(): Int {
        return this.theIntrinsicHeight
    }
}
