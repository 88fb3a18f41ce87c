/*
 * Shows available rewards in a grid, with a points line and loading and empty states, and leaves
 * loading to AvailableRewardsPresenter. onCreateView binds the widgets, starts the presenter,
 * attaches a RewardsAdapter and registers with the Otto bus, and onDestroy unregisters. Presenter
 * results come back through the RewardsView methods, which forward rewards and points to the
 * adapter or set widget text and visibility. Bus events for leaving the redeem web view or
 * redeeming a reward make the presenter reload.
 */
package com.cyvotor.android.rewards

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.cyvotor.android.api.model.Reward
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.events.RedeemRewardWebViewBackListenerEvent
import com.cyvotor.android.events.RedeemedRewardEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.adapter.RewardsAdapter
import com.cyvotor.android.rewards.presenter.AvailableRewardsPresenter
import com.cyvotor.android.rewards.view.RewardsView
import com.cyvotor.android.view.InnerGridView
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList

/**
 * A fragment conforming to [RewardsView] that presents the list of available [Reward]s
 * together with the user's available points.
 */
class AvailableRewardsFragment : BaseFragment(), RewardsView {
    var rewardsGridView: InnerGridView? = null
    var availablePointsTextView: TextView? = null
    var scrollView: NestedScrollView? = null
    var rewardsLayout: RelativeLayout? = null
    var emptyRewardsTextView: TextView? = null
    var progressBar: AVLoadingIndicatorView? = null
    private var mRewardsAdapter: RewardsAdapter? = null
    /**
     * Created with this fragment as its view when the field is initialized, before any widget
     * exists. Any view call it makes before onCreateView finds null widgets, and the safe calls
     * turn it into a no-op.
     */
    private var mPresenter: AvailableRewardsPresenter = AvailableRewardsPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_available_rewards, container, false)
        progressBar = view?.findViewById(R.id.progressBar)
        emptyRewardsTextView = view.findViewById(R.id.emptyRewardsTextView)
        rewardsLayout = view.findViewById(R.id.rewardsLayout)
        scrollView = view.findViewById(R.id.scrollView)
        availablePointsTextView = view.findViewById(R.id.availablePointsTextView)
        rewardsGridView = view.findViewById(R.id.rewardsGridView)
        bindView(view)
        // Runs before the adapter is created, so onRewardsLoaded and setRewardsPoints take effect
        // only once the adapter below is set.
        mPresenter.onCreate(savedInstanceState)
        mRewardsAdapter = RewardsAdapter(requireActivity(), false)
        rewardsGridView?.adapter = mRewardsAdapter
        // Registers the Subscribe methods below; the matching unregister is in onDestroy, not
        // onDestroyView.
        BusProvider.register(this)
        return view
    }

    override fun scrollViewToTop() {

    }

    override val parentActivity: Activity get() {
        // Throws if the fragment is not attached, because activity is then null and the cast is to
        // a non-null type.
        return activity as Activity
    }

    override fun onRewardsLoaded(rewards: ArrayList<Reward>) {
        mRewardsAdapter?.setRewards(rewards)
    }

    override fun setRewardsPoints(availablePoints: Int) {
        // Points go to the adapter, not to availablePointsTextView, whose text comes through
        // setAvailablePoints.
        mRewardsAdapter?.setRewardsPoints(availablePoints)
    }

    override fun setShowRewardView(show: Boolean) {
        rewardsLayout?.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun setShowRewardEmptyView(show: Boolean) {
        emptyRewardsTextView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowLoading(show: Boolean) {
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowAvailablePoints(show: Boolean) {
        availablePointsTextView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clearAdapter() {
        if (mRewardsAdapter != null) {
            mRewardsAdapter?.clear()
        }
    }

    /**
     * Takes a Spannable so any styling spans in the points text are kept.
     */
    override fun setAvailablePoints(content: Spannable) {
        availablePointsTextView?.text = content
    }

    override fun setEmptyViewText(text: String) {
        emptyRewardsTextView?.text = text
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    @Subscribe
    fun onRewardWebViewBackListener(event: RedeemRewardWebViewBackListenerEvent) {
        // Reloads at once when a RedeemRewardWebViewBackListenerEvent is posted.
        mPresenter.loadRewards()
    }

    @Subscribe
    fun onRedeemedRewardEvent (event: RedeemedRewardEvent) {
        // Waits 1000 ms before asking the presenter to reload, unlike the web view handler above,
        // which reloads immediately.
        Handler().postDelayed({
            mPresenter.loadRewards()
        }, 1000)
    }
}
