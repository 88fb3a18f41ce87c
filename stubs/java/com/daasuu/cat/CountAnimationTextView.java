// Stand-in for CountAnimationTextView (com.daasuu.cat): a TextView that counts its number up (or
// down) from a start value to an end value over the set duration with the set interpolator.
package com.daasuu.cat;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountAnimationTextView extends TextView {

    private final ValueAnimator animator = new ValueAnimator();

    public CountAnimationTextView(Context context) {
        this(context, null);
    }

    public CountAnimationTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CountAnimationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator.addUpdateListener(animation -> setText(String.valueOf(animation.getAnimatedValue())));
    }

    /** Duration in ms. */
    public void setAnimationDuration(long duration) {
        animator.setDuration(duration);
    }

    /** Also applies to a count already running. */
    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void countAnimation(int startValue, int endValue) {
        animator.cancel();
        animator.setIntValues(startValue, endValue);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.end();
        super.onDetachedFromWindow();
    }
}
