/*
 * A five-star rating control that folds down to a single star and unfolds while the user rates. A
 * touch down on the SeekBar expands the row, and a touch up schedules a collapse after 300 ms.
 * While the row is expanded, progress changes map to a star index, the stars up to it are filled
 * and currentValue records 1 to 5. collapse shrinks the row, snaps it to one star's width through
 * collapseImmediately and fills star 3 as the folded indicator when a value exists. It also
 * reports currentValue to the RatingListener. The touch handler, the animations and the public
 * setters share the collapsed and isInAnimation flags and currentValue.
 */
package com.cyvotor.android.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cyvotor.android.FCApp;
import com.cyvotor.android.helper.Logger;
import com.cyvotor.android.helper.RatingHelper;
import com.cyvotor.android.helper.RatingListener;
import com.cyvotor.android.library.R;

public class RatingView extends RelativeLayout {
    private static final String TAG = "RatingView";

    private static final long DELAY_COLLAPSE = 300;
    private static final long LONG_DELAY_COLLAPSE = 500;

    SeekBar seekBar;
    ImageView star1ImageView;
    ImageView star2ImageView;
    ImageView star3ImageView;
    ImageView star4ImageView;
    ImageView star5ImageView;
    int initialWidth;
    RelativeLayout ratingViewLayout;
    private Boolean isInAnimation = false;
    /**
     * Starts false, so the row begins expanded and expand returns early until a first collapse has
     * run.
     */
    private Boolean collapsed = false;

    private RatingListener listener = null;

    /**
     * -1 means nothing rated yet; setCurrentValue clamps later values to 0..5, so once set it
     * never returns to -1, and collapse notifies the listener only when it is above -1.
     */
    private int currentValue = -1;

    private boolean isRatingEnabled = true;

    private boolean isTriggeredByUser = false;

    private Animation collapsedAnimation;


    public RatingView(Context context) {
        super(context);
        init(context);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Ignored while an animation runs, so a tap mid-animation does nothing.
     */
    public void toggle() {
        if (!isInAnimation) {
            if (collapsed) {
                expand();
            } else {
                collapse();
            }
        }
    }


    public void setRatingEnabled(boolean isRatingEnabled) {
        this.isRatingEnabled = isRatingEnabled;
    }

    private void init(Context context) {

        inflate(context, R.layout.rating_view, this);
        seekBar = findViewById(R.id.seekBar);
        star1ImageView = findViewById(R.id.star1ImageView);
        star2ImageView = findViewById(R.id.star2ImageView);
        star3ImageView = findViewById(R.id.star3ImageView);
        star4ImageView = findViewById(R.id.star4ImageView);
        star5ImageView = findViewById(R.id.star5ImageView);
        ratingViewLayout = findViewById(R.id.ratingViewLayout);
        initialWidth = ratingViewLayout.getMeasuredWidth();

        // Returning true for down and up keeps those two events from the SeekBar's own handling;
        // other actions return false and reach it.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "ACTION_DOWN");
                        expand();
                        return true;
                    case MotionEvent.ACTION_UP:
                         isTriggeredByUser = true;
                        Log.i(TAG, "ACTION_UP");
                        // A collapse is scheduled only when expanded; an up while folded leaves
                        // the row folded.
                        if(!collapsed) {
                            collapseDelayed(DELAY_COLLAPSE);
                        }
                        return true;

                }

                return false;
            }
        };

        seekBar.setOnTouchListener(onTouchListener);

        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

    }


SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.i(TAG, String.format("onProgressChanged: %s", progress / 5));
        // Progress set while disabled or folded leaves the stars and currentValue untouched.
        if (isRatingEnabled && !collapsed) {
            isTriggeredByUser = true;
            setProgressBarValue(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.i(TAG, "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.i(TAG, "onStopTrackingTouch");
    }
};


/**
 * Example: progress 65 gives 65*5/100 = 3, so stars 1 to 4 fill and currentValue becomes 4.
 * Progress 100 gives 5, which no case matches, so the stars stay as they were and
 * setCurrentValue(6) clamps to 5.
 */
private void setProgressBarValue(int progress) {
    int ratingValue = getRatingFromSeekBar(progress);

    switch (ratingValue) {
        case 0:
            setStar1ImageView(R.drawable.star_filled);
            setStar2ImageView(R.drawable.star_default);
            setStar3ImageView(R.drawable.star_default);
            setStar4ImageView(R.drawable.star_default);
            setStar5ImageView(R.drawable.star_default);
            break;
        case 1:
            setStar1ImageView(R.drawable.star_filled);
            setStar2ImageView(R.drawable.star_filled);
            setStar3ImageView(R.drawable.star_default);
            setStar4ImageView(R.drawable.star_default);
            setStar5ImageView(R.drawable.star_default);
            break;
        case 2:
            setStar1ImageView(R.drawable.star_filled);
            setStar2ImageView(R.drawable.star_filled);
            setStar3ImageView(R.drawable.star_filled);
            setStar4ImageView(R.drawable.star_default);
            setStar5ImageView(R.drawable.star_default);
            break;
        case 3:
            setStar1ImageView(R.drawable.star_filled);
            setStar2ImageView(R.drawable.star_filled);
            setStar3ImageView(R.drawable.star_filled);
            setStar4ImageView(R.drawable.star_filled);
            setStar5ImageView(R.drawable.star_default);
            break;
        case 4:
            setStar1ImageView(R.drawable.star_filled);
            setStar2ImageView(R.drawable.star_filled);
            setStar3ImageView(R.drawable.star_filled);
            setStar4ImageView(R.drawable.star_filled);
            setStar5ImageView(R.drawable.star_filled);
            break;
    }

    setCurrentValue(ratingValue + 1);

    // When folded, star 3 is the indicator, so it is filled whenever currentValue is above 0.
    if (collapsed && currentValue > 0) {
        setStar3ImageView(R.drawable.star_filled);
    }
}

    /**
     * Each call posts its own runnable and none is cancelled; the collapsed check in collapse
     * makes late repeats return early.
     */
    public void collapseDelayed(long delay) {

        ratingViewLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                RatingView.this.collapse();

            }
        }, delay);
    }
    public void collapseDelayed() {

        ratingViewLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                RatingView.this.collapse();
            }
        }, LONG_DELAY_COLLAPSE);
    }


    /**
     * Only the images change; currentValue and the SeekBar keep their values.
     */
    public void resetValue() {
        setStar1ImageView(R.drawable.star_default);
        setStar2ImageView(R.drawable.star_default);
        setStar3ImageView(R.drawable.star_default);
        setStar4ImageView(R.drawable.star_default);
        setStar5ImageView(R.drawable.star_default);

    }

    public void setRatingValue(int value) {
        int percentage = RatingHelper.Companion.getPercentageFromRatingValue(value - 1);

        // The listener is detached so setting progress does not run onProgressChanged; the stars
        // are then painted directly below, which also works while folded.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(percentage);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        setProgressBarValue(percentage);
    }


    /**
     * Disables the SeekBar itself, whereas setRatingEnabled only gates the repaint in
     * onProgressChanged.
     */
    public void setEnableRating(Boolean enabled) {
        seekBar.setEnabled(enabled);
    }


    public void setRatingListener(RatingListener listener) {
        this.listener = listener;
    }

    public void setStar1ImageView(int resource) {
        this.star1ImageView.setImageResource(resource);
    }

    public void setStar2ImageView(int resource) {
        this.star2ImageView.setImageResource(resource);
    }

    public void setStar3ImageView(int resource) {
        this.star3ImageView.setImageResource(resource);
    }

    public void setStar4ImageView(int resource) {
        this.star4ImageView.setImageResource(resource);
    }

    public void setStar5ImageView(int resource) {
        this.star5ImageView.setImageResource(resource);
    }


    public void expand() {

        if (!collapsed) {
            return;
        }

        // Measured with unspecified specs to get the row's natural full width; targetHeight holds
        // that width.
        ratingViewLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int targetHeight = ratingViewLayout.getMeasuredWidth();

        // Starts from 1 px so the row grows from nothing.
        ratingViewLayout.getLayoutParams().width = 1;
        ratingViewLayout.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                Log.i(TAG,String.format("expand applyTransformation collapse: %s", interpolatedTime));
                if (interpolatedTime == 1) {
                    collapsed = false;
                    isInAnimation = false;
                } else {
                    isInAnimation = true;

                    // While expanding with a rating below 3, star 3 would keep the fill the folded
                    // indicator gave it, so it is reset 100 ms later; a runnable is posted on each
                    // such frame.
                    if (currentValue < 3) {
                        // reset star 3
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                               RatingView.this.setStar3ImageView(R.drawable.star_default);
                            }
                        }, 100);

                    }
                }

                if (interpolatedTime == 1) {
                    // WRAP_CONTENT at the end lets the row size itself again once the animation is
                    // over.
                    ratingViewLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ratingViewLayout.requestLayout();

                } else if (interpolatedTime > 0.2F) {
                    ratingViewLayout.getLayoutParams().width = (int) (targetHeight * interpolatedTime);
                    ratingViewLayout.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((long) (targetHeight / ratingViewLayout.getContext().getResources().getDisplayMetrics().density));
        // With the duration set above, a 240 px row at density 2 is 120 dp, so the animation lasts
        // 120 ms.
        ratingViewLayout.startAnimation(a);

    }

    public void collapseImmediately() {
        // The folded width is one star plus 5 dp of padding.
        int finalWidth = (int) getContext().getResources().getDimension(R.dimen.rating_star_size);
        int padding = (int) FCApp.Companion.getApplication().convertDpToPixels(5);

        finalWidth += padding;

        collapsed = true;
        isInAnimation = false;
        ratingViewLayout.getLayoutParams().width = finalWidth;
        ratingViewLayout.requestLayout();

        if (currentValue > 0) {
            setStar3ImageView(R.drawable.star_filled);
        }
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;

        if (this.currentValue > 5) {
            this.currentValue = 5;
        } else if (this.currentValue < 0) {
            this.currentValue = 0;
        }
    }

    public void collapse() {
        if (collapsed) {
            return;
        }

        // The width at the moment collapse starts, which is the animation's starting point.
        final int initialWidth = ratingViewLayout.getMeasuredWidth();

        this.collapsedAnimation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {

                // At 80% the linear width would be a fifth of the start. From there every frame
                // snaps to the folded width and sets collapsed, so a second collapse() call before
                // that point starts another animation.
                if (interpolatedTime >= 0.8F) {
                    RatingView.this.collapseImmediately();

                } else if (interpolatedTime < 0.8F) {
                    Log.i(TAG,String.format("applyTransformation collapse: %s", interpolatedTime));
                    isInAnimation = true;

                    // Example: starting from 400 px, at time 0.5 the width is 200 px.
                    ratingViewLayout.getLayoutParams().width = (int) (initialWidth - (initialWidth * interpolatedTime));
                    ratingViewLayout.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        long duration = (long) (initialWidth / ratingViewLayout.getContext().getResources().getDisplayMetrics().density);
        collapsedAnimation.setDuration(duration);

        ratingViewLayout.startAnimation(collapsedAnimation);

        // The listener hears the value when the animation starts, not when it ends, and any value
        // from 0 up is reported.
        if (listener != null && currentValue > -1) {
            isTriggeredByUser = false;
            Logger.Companion.i(TAG,String.format("currentValue: %s", currentValue));
            listener.finishedRating(currentValue);

        }

    }

    /**
     * Negative input passes through. Otherwise the result is an integer percent of five, with 0
     * raised to 10: value 0 gives 10, which getRatingFromSeekBar turns back into 0, and value 4
     * gives 80, which maps back to 4.
     */
    public int getPercentageFromRatingValue(int value) {
        if (value < 0) {
            return value;
        }

        int percentage = (value * 100) / 5;

        // a first-star rating still shows a small filled portion
        return percentage == 0 ? 10 : percentage;
    }

    /**
     * Integer division buckets the progress: 0-19 maps to 0, 20-39 to 1, and so on up to 80-99 to
     * 4, with 100 mapping to 5; negative values pass through.
     */
    public int getRatingFromSeekBar(int value) {
        if (value < 0) {
            return value;
        }

        int displayedValue = (value * 5) / 100;

        return displayedValue;
    }

}
