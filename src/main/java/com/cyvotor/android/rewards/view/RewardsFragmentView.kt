package com.cyvotor.android.rewards.view

import android.app.Activity
import androidx.viewpager.widget.ViewPager

interface RewardsFragmentView {

    /**
     * Nullable, as in RewardsView, so callers must handle a missing activity.
     */
    fun getParentActivity(): Activity?
    fun getRewardViewPager(): ViewPager
}
