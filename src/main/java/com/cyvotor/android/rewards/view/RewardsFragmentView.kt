package com.cyvotor.android.rewards.view

import android.app.Activity
import androidx.viewpager.widget.ViewPager

interface RewardsFragmentView {

    /**
     * Nullable here, unlike in RewardsView, so callers must handle a missing activity.
     */
    val parentActivity: Activity?
    val rewardViewPager: ViewPager
}
