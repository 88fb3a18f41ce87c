/*
 * Displays rewards in a grid and acts as the view half of a presenter pair: the presenter is built
 * with this fragment and calls back through the RewardsView methods. Those callbacks either
 * forward reward lists and points to the adapter or toggle the visibility of the grid layout,
 * empty text, loading indicator and points label. Event-bus subscriptions ask the presenter to
 * reload after a redemption or after a reward web view is closed. Views must be bound before the
 * presenter runs, because its callbacks read the lateinit fields.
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
import com.cyvotor.android.events.ViewRewardWebViewBackListenerEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.adapter.RewardsAdapter
import com.cyvotor.android.rewards.presenter.RedeemedRewardsPresenter
import com.cyvotor.android.rewards.view.RewardsView
import com.cyvotor.android.view.InnerGridView
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList

class RedeemedRewardsFragment : BaseFragment(), RewardsView {

    /**
     * Stays null until onCreateView creates it, so the adapter callbacks use safe calls and are
     * skipped before then.
     */
    private var mRewardsAdapter: RewardsAdapter? = null
    /**
     * Created when the fragment is constructed, before any view exists, with this fragment as its
     * view.
     */
    private val mPresenter = RedeemedRewardsPresenter(this)

    /**
     * Bound in onCreateView; reading any of these lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rewardsGridView: InnerGridView
    lateinit var rewardsLayout: RelativeLayout
    lateinit var emptyRewardsTextView: TextView
    lateinit var availablePointsTextView: TextView
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var scrollView: NestedScrollView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.fragment_available_rewards, container, false)

        rewardsGridView = rootView.findViewById(R.id.rewardsGridView)
        rewardsLayout = rootView.findViewById(R.id.rewardsLayout)
        emptyRewardsTextView = rootView.findViewById(R.id.emptyRewardsTextView)
        availablePointsTextView = rootView.findViewById(R.id.availablePointsTextView)
        progressBar = rootView.findViewById(R.id.progressBar)
        scrollView = rootView.findViewById(R.id.scrollView)

        // Runs after the views are bound but before the adapter exists, so any adapter callback
        // the presenter makes here is dropped by the safe calls.
        mPresenter.onCreate(savedInstanceState)

        // apply attaches the new adapter to the grid, and the assignment keeps a reference to it
        // for the callbacks below.
        mRewardsAdapter = RewardsAdapter(requireActivity(), true).apply {
            rewardsGridView.adapter = this
        }

        // From here the @Subscribe methods receive bus events, until the unregister call in
        // onDestroy.
        BusProvider.register(this)

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        BusProvider.unregister(this)
    }

    override fun clearAdapter() {
        mRewardsAdapter?.clear()
    }

    override fun onRewardsLoaded(rewards: ArrayList<Reward>) {
        mRewardsAdapter?.setRewards(rewards)
    }

    override fun setRewardsPoints(availablePoints: Int) {
        mRewardsAdapter?.setRewardsPoints(availablePoints)
    }

    /**
     * Null while the fragment is not attached to an activity.
     */
    override val parentActivity: Activity? get() =
        activity as Activity?

    override fun setShowRewardView(show: Boolean) {
        rewardsLayout.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun setShowRewardEmptyView(show: Boolean) {
        emptyRewardsTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowAvailablePoints(show: Boolean) {
        availablePointsTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setAvailablePoints(content: Spannable) {
    }

    override fun setEmptyViewText(text: String) {
        emptyRewardsTextView.text = text
    }

    @Subscribe
    fun onRedeemedRewardEvent(event: RedeemedRewardEvent) {
        // After a redemption, the reload and the rate-app check run together 1000 ms later, on the
        // looper of the thread that received the event.
        Handler().postDelayed({
            mPresenter.loadRewards()
            mPresenter.showRateAppDialogIfNeeded()
        }, 1000L)
    }

    @Subscribe
    fun onRewardWebViewBackListener(event: RedeemRewardWebViewBackListenerEvent) {
        // Unlike a redemption, closing a reward web view reloads at once, with no delay and no
        // rate-app check.
        mPresenter.loadRewards()
    }

    @Subscribe
    fun onViewRewardWebViewBackListener(event: ViewRewardWebViewBackListenerEvent) {
        mPresenter.loadRewards()
    }

    override fun scrollViewToTop() {
        // NOOP
    }

}
