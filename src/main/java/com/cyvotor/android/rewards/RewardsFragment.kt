/*
 * Builds the rewards screen by inflating the layout and attaching a RewardsPagerAdapter to the
 * ViewPager and its tab strip. The tab strip is hidden when rewards history is disabled. Through
 * RewardsFragmentView it gives RewardsFragmentPresenter the host activity and the pager. It
 * forwards RedeemedRewardEvent from the event bus to the presenter, registering on the bus in
 * onCreateView and unregistering in onDestroy.
 */
package com.cyvotor.android.rewards

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.events.RedeemRewardWebViewBackListenerEvent
import com.cyvotor.android.events.RedeemedRewardEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.adapter.RewardsPagerAdapter
import com.cyvotor.android.rewards.presenter.RewardsFragmentPresenter
import com.cyvotor.android.rewards.view.RewardsFragmentView
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.squareup.otto.Subscribe

/**
 * Hosts the reward tabs (available and, when enabled, redeemed rewards) in a ViewPager
 */
class RewardsFragment : BaseFragment(), RewardsFragmentView {
    var TAG = "HomeFragment"

    /**
     * Created when the fragment is constructed, with this fragment as its view; its onCreate runs
     * only after viewPager is assigned.
     */
    var mPresenter: RewardsFragmentPresenter = RewardsFragmentPresenter(this)

    lateinit var viewPager : ViewPager
    lateinit var smartTabLayout : SmartTabLayout
    lateinit var pagerAdapter: RewardsPagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_rewards, container, false)
        viewPager = v?.findViewById<ViewPager>(R.id.pager)!!
        // Both non-null assertions throw if the layout lacks either id.
        smartTabLayout = v?.findViewById<SmartTabLayout>(R.id.viewpagertab)!!

        // This only hides the tab strip; RewardsPagerAdapter.getCount separately drops the page
        // count to one under the same preference.
        if(!MyPreferences.isRewardsHistoryEnabled()){
            smartTabLayout.visibility = View.GONE
        }

        // At this point the pager exists, but it has no adapter until the next lines run.
        mPresenter.onCreate(savedInstanceState)

        // The child fragment manager nests the tab fragments inside this fragment.
        pagerAdapter = RewardsPagerAdapter(requireActivity(),childFragmentManager)
        viewPager.adapter =  pagerAdapter
        // SmartTabLayout builds its tabs from the pager's adapter, so the adapter must be assigned
        // first.
        smartTabLayout.setViewPager(viewPager)

        // This is posted before register, so this fragment does not receive its own event.
        BusProvider.post(HomeViewChangedEvent())

        BusProvider.register(this)

        return v
    }

    override fun getParentActivity(): Activity {
        return requireActivity()
    }

    override fun getRewardViewPager(): ViewPager {
        return viewPager
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    @Subscribe
    fun onRedeemedRewardEvent(event: RedeemedRewardEvent) {
        // The event's contents are ignored; only its arrival matters.
        mPresenter.onRedeemedRewardEvent()
    }

    @Subscribe
    fun onRewardWebViewBackListener(@Suppress("UNUSED_PARAMETER") event: RedeemRewardWebViewBackListenerEvent) {}

}
