/*
 * Shows one reward and lets the user redeem it, acting as a passive view: RewardPresenter decides
 * what to show and calls the setters here, and clicks are passed back to it. The activity listens
 * on the event bus from onCreate to onDestroy. A back event from the redeem web view closes the
 * screen. A back event from the view web view refetches the reward history, picks the entry whose
 * id matches the current reward and passes it to the presenter's loadReward. The pending history
 * request is kept so onDestroy can unsubscribe it.
 */
package com.cyvotor.android.rewards

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.RedeemedRewardsBean
import com.cyvotor.android.api.model.Reward
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.RedeemRewardWebViewBackListenerEvent
import com.cyvotor.android.events.ViewRewardWebViewBackListenerEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.presenter.RewardPresenter
import com.cyvotor.android.rewards.view.RewardView
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView

import rx.Observable
import rx.Subscription

/**
 * RewardActivity to display a single reward and let the user redeem it.
 */

class RewardActivity : BaseActivity(), RewardView {
    lateinit var pointsTextView: TextView
    lateinit var redeemPointsTextView: TextView
    lateinit var rewardValueTextView: TextView
    lateinit var rewardTitleTextView: TextView
    lateinit var rewardDescriptionTextView: TextView
    lateinit var rewardImageView: ImageView
    lateinit var lockedLayout: LinearLayout
    lateinit var redeemButton: Button
    lateinit var preRedeemTextView: TextView
    lateinit var redeemStatusTextView: TextView
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var redemptionListText: TextView
    lateinit var contactUsLayout: RelativeLayout
    /**
     * Created when the activity object is constructed, before onCreate binds any view, so a view
     * setter called before then would hit an uninitialized lateinit property.
     */
    var mPresenter: RewardPresenter = RewardPresenter(this)
    lateinit var alertBanner: RelativeLayout
    lateinit var progressLayout: RelativeLayout
    /**
     * Holds only the most recent history request, so onDestroy can unsubscribe it and stop its
     * callbacks from changing views of a finished activity; it stays null until a view web view
     * back event arrives.
     */
    private var historySubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the lookups below, since findViewById returns null for a
        // missing id and the casts to non-null types would then throw.
        setContentView(R.layout.activity_reward)

        // Initialize views
        pointsTextView = findViewById<View>(R.id.pointsTextView) as TextView
        rewardDescriptionTextView = findViewById<View>(R.id.rewardDescriptionTextView) as TextView
        rewardImageView = findViewById<View>(R.id.rewardImageView) as ImageView
        rewardTitleTextView = findViewById<View>(R.id.rewardTitleTextView) as TextView
        rewardValueTextView = findViewById<View>(R.id.rewardValueTextView) as TextView
        redeemPointsTextView = findViewById<View>(R.id.redeemPointsTextView) as TextView
        lockedLayout = findViewById<View>(R.id.lockedLayout) as LinearLayout
        redeemButton = findViewById<View>(R.id.redeemButton) as Button
        preRedeemTextView = findViewById<View>(R.id.preRedeemTextView) as TextView
        redeemStatusTextView = findViewById<View>(R.id.redeemStatusTextView) as TextView
        progressBar = findViewById<View>(R.id.progressBar) as AVLoadingIndicatorView
        redemptionListText = findViewById<View>(R.id.redemptionListText) as TextView
        contactUsLayout = findViewById<View>(R.id.contact_us_layout) as RelativeLayout
        alertBanner = findViewById<View>(R.id.alert_banner) as RelativeLayout
        progressLayout = findViewById<View>(R.id.progressLayout) as RelativeLayout
        // The contact view is not stored in a field, and both click listeners only forward to the
        // presenter.
        findViewById<View>(R.id.contactUs).setOnClickListener { mPresenter.onContactUsClicked() }
        findViewById<View>(R.id.redeemButton).setOnClickListener { mPresenter.onRewardRedeemClicked() }

        // Registration lets the two @Subscribe methods receive web view back events; the matching
        // unregister is in onDestroy.
        BusProvider.register(this)
        // Runs after every view field is assigned, so the presenter can call any setter during its
        // own onCreate.
        mPresenter.onCreate(savedInstanceState)
    }

    /**
     * Exposes the ImageView itself rather than a setter, so the presenter can load the reward
     * image straight into it.
     */
    override val rewardImage: ImageView get() {
        return rewardImageView
    }

    override fun setRewardValue(value: String) {
        rewardValueTextView.text = value
    }

    override fun setRewardTitle(title: String) {
        rewardTitleTextView.text = title
    }

    override fun setRewardDescription(description: String) {
        rewardDescriptionTextView.text = description
    }

    override fun setShowDescription(show: Boolean) {
        rewardDescriptionTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Same forwarding as the redeem button's click listener, reachable through the RewardView
     * interface.
     */
    override fun onRewardRedeemClicked() {
        mPresenter.onRewardRedeemClicked()
    }

    override fun setRedeemRewardPoints(point: String) {
        redeemPointsTextView.text = point
    }

    override fun setShowLockedView(show: Boolean) {
        lockedLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * This Boolean overload changes the button's visibility, just as setShowRedeemButton does; the
     * String overload below sets the label.
     */
    override fun setRedeemButtonText(show: Boolean) {
        redeemButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowRewardValue(show: Boolean) {
        rewardValueTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setRedeemButtonText(text: String) {
        redeemButton.text = text
    }

    override fun setShowRedeemButton(show: Boolean) {
        redeemButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setPreRedeemMessage(message: String) {
        preRedeemTextView.text = message
    }

    /**
     * Android view alpha runs from 0 (fully transparent) to 1 (opaque).
     */
    override fun setRedeemButtonAlpha(value: Float) {
        redeemButton.alpha = value
    }

    override fun setEnableRedeemButton(enable: Boolean) {
        redeemButton.isEnabled = enable
    }

    override fun onRewardRedeemed() {
        Toast.makeText(this, getString(R.string.reward_redeemed), Toast.LENGTH_LONG).show()
    }

    override fun onRewardNotRedeemed() {
        Toast.makeText(this, getString(R.string.reward_not_redeemed), Toast.LENGTH_LONG).show()
    }

    /**
     * Lets BaseActivity reach the presenter through the base type.
     */
    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun setRedeemStatus(status: String) {
        redeemStatusTextView.text = status
    }

    override fun setShowRedeemStatus(show: Boolean) {
        redeemStatusTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowRedeemPoints(show: Boolean) {
        redeemPointsTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowProgressBar(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setRedemptionText(text: String) {
        redemptionListText.text = text
    }

    override fun setShowRedemptionText(show: Boolean) {
        redemptionListText.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowContactUsLayout(show: Boolean) {
        contactUsLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowAlertBanner(show: Boolean) {
        alertBanner.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The bus unregister and the unsubscribe run after super.onDestroy; the safe call skips the
     * unsubscribe when no history request was ever made.
     */
    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
        historySubscription?.unsubscribe()
    }

    override fun onResume() {
        // The presenter's out-of-funds check runs on every resume, including first start and a
        // return from a web view, before super.onResume.
        mPresenter.evaluateOutOfFunds()
        super.onResume()
    }

    @Subscribe
    fun onRewardWebViewBackListener(event: RedeemRewardWebViewBackListenerEvent) {
        Log.e("RewardActivity", "onRewardWebViewBackListener");
        // Returning from the redeem web view closes this reward screen instead of refreshing it.
        finish()
    }

    @Subscribe
    fun onViewRewardWebViewBackListenerEvent(event: ViewRewardWebViewBackListenerEvent) {
        // The null check only logs; execution goes on, and the !! in the response callback then
        // throws.
        if (null == mPresenter.reward) {
            Log.e("RewardActivity", "onViewRewardWebViewBackListenerEvent");
        }
        // Covers the screen while the reward history reloads; it is hidden once the response or
        // an error arrives.
        progressLayout.visibility = View.VISIBLE;
        // Read once, before the request starts, so the id used for matching is the one shown when
        // the event arrived.
        var reward = mPresenter.reward;
        // Both callbacks change progressLayout, a view, so they must be delivered on the main
        // thread; no scheduler is chosen here.
        val observable: Observable<ApiResponse<RedeemedRewardsBean>> =
            QualeVioApi.run { QualeVioApi.endpoints.getRewardHistory() }
        historySubscription = observable.subscribe({ redeemedRewardsApiResponse ->
            val mReward: Reward? = redeemedRewardsApiResponse.data?.items?.find { it.id == reward!!.id };
            Log.i("RewardActivity", "getRedeemedReward: " + mReward?.id)
            // The matched reward may be null, and it is passed to loadReward as it is.
            mPresenter.loadReward(mReward);
            progressLayout.visibility = View.GONE;
        }, { error ->
            error.printStackTrace()
            // Hiding the overlay on error keeps the screen usable; the reward is not reloaded, so
            // the earlier content stays.
            progressLayout.visibility = View.GONE
        })
    }
}
