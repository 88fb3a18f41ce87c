// Stand-in for SlideUpBuilder (com.mancj.slideup): collects the settings the app passes and builds
// a SlideUp for the view.
package com.mancj.slideup;

import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SlideUpBuilder {

    private final View view;
    private final List<SlideUp.Listener> listeners = new ArrayList<>();
    private float bannerHeight;
    private int startGravity = Gravity.BOTTOM;
    private boolean loggingEnabled;
    private boolean gesturesEnabled;
    private SlideUp.State startState = SlideUp.State.HIDDEN;

    public SlideUpBuilder(View view) {
        this.view = view;
    }

    public SlideUpBuilder withListeners(SlideUp.Listener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
        return this;
    }

    /** Height in px of the strip that stays in sight while hidden. */
    public SlideUpBuilder withBannerHeight(float height) {
        bannerHeight = height;
        return this;
    }

    /** Gravity.BOTTOM hides the view downwards, Gravity.TOP upwards. */
    public SlideUpBuilder withStartGravity(int gravity) {
        startGravity = gravity;
        return this;
    }

    public SlideUpBuilder withLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        return this;
    }

    public SlideUpBuilder withGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
        return this;
    }

    public SlideUpBuilder withStartState(SlideUp.State state) {
        startState = state;
        return this;
    }

    public SlideUp build() {
        return new SlideUp(view, listeners, bannerHeight, startGravity, loggingEnabled, gesturesEnabled, startState);
    }
}
