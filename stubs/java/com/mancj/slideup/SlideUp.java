// Stand-in for SlideUp (com.mancj.slideup): slides a view out of the screen edge it starts at and
// back, telling its listeners the hidden percent (0 shown .. 100 hidden) and visibility changes.
package com.mancj.slideup;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class SlideUp {

    private static final String TAG = "SlideUp";

    public enum State { HIDDEN, SHOWED }

    public interface Listener {
        interface Slide extends Listener {
            void onSlide(float percent);
        }

        /**
         * In the library, Events extends a separate Listener.Visibility that declares
         * onVisibilityChanged. This stub has no Visibility interface, so visibility changes reach
         * only Events listeners.
         */
        interface Events extends Slide {
            void onVisibilityChanged(int visibility);
        }
    }

    private final View view;
    private final List<Listener> listeners;
    private final float bannerHeight;
    private final int gravity;
    private final boolean logging;
    private State state;
    private ValueAnimator animator;

    SlideUp(View view, List<Listener> listeners, float bannerHeight, int gravity, boolean logging,
            boolean gesturesEnabled, State startState) {
        this.view = view;
        this.listeners = new ArrayList<>(listeners);
        this.bannerHeight = bannerHeight;
        this.gravity = gravity;
        this.logging = logging;
        this.state = startState;
        // The distance to travel is known only once the view has been laid out.
        view.post(() -> moveTo(state == State.SHOWED ? 0f : 100f, false));
        if (gesturesEnabled) {
            view.setOnTouchListener(new DragListener());
        }
    }

    public void addSlideListener(Listener.Slide listener) {
        listeners.add(listener);
    }

    public boolean isShowing() {
        return state == State.SHOWED;
    }

    public void show() {
        state = State.SHOWED;
        moveTo(0f, true);
    }

    public void hide() {
        state = State.HIDDEN;
        moveTo(100f, true);
    }

    /** How far the view travels from shown to hidden: its height less the banner that stays in sight. */
    private float distance() {
        return Math.max(0f, view.getHeight() - bannerHeight);
    }

    private float percent() {
        float distance = distance();
        return distance == 0f ? (state == State.SHOWED ? 0f : 100f) : Math.abs(view.getTranslationY()) * 100f / distance;
    }

    private void moveTo(float percent, boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        if (logging) {
            Log.d(TAG, "moveTo " + percent + " from " + percent());
        }
        if (percent < 100f) {
            setVisibility(View.VISIBLE);
        }
        if (!animate) {
            apply(percent);
            return;
        }
        animator = ValueAnimator.ofFloat(percent(), percent);
        animator.setDuration(300);
        animator.addUpdateListener(a -> apply((Float) a.getAnimatedValue()));
        animator.start();
    }

    /** -1 when the view hides upwards (Gravity.TOP), 1 when downwards. */
    private int sign() {
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? -1 : 1;
    }

    private void apply(float percent) {
        view.setTranslationY(sign() * distance() * percent / 100f);
        for (Listener listener : listeners) {
            if (listener instanceof Listener.Slide) {
                ((Listener.Slide) listener).onSlide(percent);
            }
        }
        if (percent >= 100f && bannerHeight <= 0f) {
            setVisibility(View.GONE);
        }
    }

    private void setVisibility(int visibility) {
        if (view.getVisibility() == visibility) {
            return;
        }
        view.setVisibility(visibility);
        for (Listener listener : listeners) {
            if (listener instanceof Listener.Events) {
                ((Listener.Events) listener).onVisibilityChanged(visibility);
            }
        }
    }

    /** Moves the view with the finger once it has travelled past the touch slop; taps pass through. */
    private class DragListener implements View.OnTouchListener {
        private float startRawY;
        private float startTranslation;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startRawY = event.getRawY();
                    startTranslation = v.getTranslationY();
                    dragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dy = event.getRawY() - startRawY;
                    if (!dragging && Math.abs(dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        return false;
                    }
                    if (!dragging && animator != null) {
                        animator.cancel();
                    }
                    dragging = true;
                    float distance = distance();
                    float travelled = Math.min(distance, Math.max(0f, sign() * (startTranslation + dy)));
                    apply(distance == 0f ? 0f : travelled * 100f / distance);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging) {
                        return false;
                    }
                    dragging = false;
                    if (percent() > 50f) {
                        hide();
                    } else {
                        show();
                    }
                    return true;
                default:
                    return dragging;
            }
        }
    }
}
