/*
 * Supplies the rewards tab pages: position 0 is AvailableRewardsFragment and every other position
 * is RedeemedRewardsFragment. The titles come from R.array.rewards_tabs, and the page count falls
 * to one when rewards history is disabled.
 */
package com.cyvotor.android.rewards.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.AvailableRewardsFragment
import com.cyvotor.android.rewards.RedeemedRewardsFragment

/**
 * The fm!! assertion throws if no manager is given.
 */
class RewardsPagerAdapter(activity: Activity, fm: FragmentManager?) : FragmentPagerAdapter(fm!!){

    private var mActivity = activity
    private var titles: Array<String> = activity.resources.getStringArray(R.array.rewards_tabs)

    override fun getItem(position: Int): Fragment {
        // FragmentPagerAdapter calls this only when no fragment exists yet for that position.
        return when (position) {
            0 -> AvailableRewardsFragment()
            else -> {
                RedeemedRewardsFragment()
            }
        }
    }

    override fun getCount(): Int {

        if(!MyPreferences.isRewardsHistoryEnabled()){
            // For example, with two titles the count is 2 when history is enabled and 1 when it is
            // disabled.
            return 1
        }

        return titles.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // position must be less than titles.size.
        return titles[position]
    }

}
