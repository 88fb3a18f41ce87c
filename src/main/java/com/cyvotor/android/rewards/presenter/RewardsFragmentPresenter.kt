/*
 * Wraps a RewardsFragmentView; after a redeemed-reward event it scrolls the fragment's view pager
 * to page 1 with a 500 ms delay.
 */
package com.cyvotor.android.rewards.presenter

import android.os.Bundle
import android.os.Handler
import com.cyvotor.android.rewards.view.RewardsFragmentView

class RewardsFragmentPresenter(view: RewardsFragmentView) {

    var mView: RewardsFragmentView = view


    fun onCreate(savedInstanceState: Bundle?) {
    }

    fun onRedeemedRewardEvent () {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one.
        Handler().postDelayed({
            mView.getRewardViewPager().setCurrentItem(1, true)
        }, 500)
    }

}
