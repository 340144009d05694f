/*
 * Spring animations for views, shared through one instance. The first slides a view out along Y
 * and hides it; the second springs a plain float and applies each value as a segment's end margin.
 * getInstance keeps the Context from its first call, and neither animation reads it.
 */
package com.evdato.singletons

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.roundToInt

// Spring animations of the conversation details header.
class FragmentContainerSingleton private constructor(val context: Context) {

    // Springs viewToRemove out through its top (bottom when reversed), then hides it; the clicked view stays disabled meanwhile.
    fun removeFragmentSpringTopAnimated(viewToRemove: View, clickedView: View, inAnimationRightLeftExpandIsTrueReverseIsFalse: Boolean, completion: (Boolean) -> Unit, damping: Float, stiffness: Float) {
        clickedView.isEnabled = false
        // Moves the view by its full height, upward when the flag is true; for example, a 120 px
        // view ends at translationY -120.
        val finalPosition = viewToRemove.height.toFloat() * if (inAnimationRightLeftExpandIsTrueReverseIsFalse) -1 else 1
        val animation = SpringAnimation(viewToRemove, DynamicAnimation.TRANSLATION_Y, finalPosition)
        animation.spring.setDampingRatio(damping).setStiffness(stiffness)
        // The view is hidden, then its translation is reset so it reappears in place; completion
        // gets false when the spring was cancelled.
        animation.addEndListener { _, canceled, _, _ ->
            viewToRemove.visibility = View.GONE
            viewToRemove.translationY = 0f
            clickedView.isEnabled = true
            completion(!canceled)
        }
        animation.start()
    }

    // Springs the boundary between the first (filled) and second segment of a bar from startWeight to endWeight,
    // moving firstSegment's end margin over maximumConstraintConstant pixels.
    fun performAnimationOfWeightBetweenFirstAndSecondHorizontalSegments(andAnimateConstraintsToTheRight: Boolean, titleView: View, firstSegment: View, secondSegment: View,
                                                                         endWeight: Float, maximumConstraintConstant: Int, startWeight: Float, damping: Float, stiffness: Float) {
        SpringAnimation(FloatValueHolder(startWeight)).setSpring(SpringForce(endWeight).setDampingRatio(damping).setStiffness(stiffness))
            .setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_SCALE)
            .addUpdateListener { _, weight, _ ->
                val params = firstSegment.layoutParams as ViewGroup.MarginLayoutParams
                // For example, weight 0.25 over 400 px gives a 100 px margin, or 300 px with
                // andAnimateConstraintsToTheRight, which uses 1 - weight.
                val margin = ((if (andAnimateConstraintsToTheRight) 1 - weight else weight) * maximumConstraintConstant).roundToInt()
                params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin)
                // setMargins edits the params object in place, so a layout request is needed for
                // the change to show.
                secondSegment.requestLayout()
            }
            .start()
    }

    companion object : SingletonHolder<FragmentContainerSingleton, Context>(::FragmentContainerSingleton)
}
