/*
 * Animates a view's height from its current laid-out height to a target with a decelerating
 * ValueAnimator. Each frame writes the value into layoutParams and asks for layout. Expand and
 * collapse follow the same path, but only expand makes the view visible first, and neither hides
 * it at the end.
 */
package com.cyvotor.android.helper

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

class ViewAnimationUtils {
    companion object {
        fun expand(v: View, duration: Int, targetHeight: Int) {

            // Starts from the last laid-out height, so a call on a 120 px view with target 300
            // runs 120 to 300.
            val prevHeight = v.height
            v.visibility = View.VISIBLE
            val valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight)
            valueAnimator.addUpdateListener { animation ->
                v.layoutParams.height = animation.animatedValue as Int
                // Changing layoutParams.height alone does not re-measure the view, so each frame
                // must request layout.
                v.requestLayout()
            }
            valueAnimator.interpolator = DecelerateInterpolator()
            valueAnimator.duration = duration.toLong()
            valueAnimator.start()
        }

        fun collapse(v: View, duration: Int, targetHeight: Int) {
            // Visibility is left untouched, so the view stays VISIBLE at targetHeight once the
            // animation ends.
            val prevHeight = v.height
            val valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight)
            valueAnimator.interpolator = DecelerateInterpolator()
            valueAnimator.addUpdateListener { animation ->
                v.layoutParams.height = animation.animatedValue as Int
                v.requestLayout()
            }
            valueAnimator.interpolator = DecelerateInterpolator()
            valueAnimator.duration = duration.toLong()
            valueAnimator.start()
        }
    }
}
