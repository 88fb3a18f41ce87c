/*
 * Loads the user's redeemed-reward history into a RewardsView. onCreate hides the points label,
 * sets the empty text and starts loading, but only when a parent activity exists. loadRewards
 * clears the adapter and shows the spinner. A response with no items switches to the empty view;
 * otherwise the list is filled and an analytics event is logged. showRateAppDialogIfNeeded hands
 * the parent activity to InAppRatingsHelper.
 */
package com.cyvotor.android.rewards.presenter

import android.os.Bundle
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.InAppRatingsHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.view.RewardsView

class RedeemedRewardsPresenter (view: RewardsView) {

    val TAG = "RewardsPresenter"
    var mView: RewardsView = view

    val MAX_NUMBER_OF_ATTEMPTS_TO_SHOW_RATE_DIALOG = 3

    fun onCreate(savedInstance: Bundle?) {
        mView.setShowAvailablePoints(false)
        // The empty text needs a string resource from the activity, so without one nothing is
        // loaded until loadRewards is called again.
        if (mView.parentActivity != null) {
            mView.setEmptyViewText(mView.parentActivity?.getString(R.string.no_redeemed_rewards)!!)
            loadRewards()
        }
    }

    fun loadRewards () {
        // The list is emptied before the request is sent, so old entries disappear while loading
        // rather than when the new data arrives.
        mView.clearAdapter()
        mView.setShowLoading(true)
        QualeVioApi.run { QualeVioApi.endpoints.getRewardHistory() }
            // An empty result shows the empty view and stops the stream here
            .filter { response ->
                if (response.data?.items != null && !response.data?.items!!.isEmpty()) {
                    return@filter true
                } else {
                    setShowRewardEmpty(true)
                    // This presenter's setShowRewardEmpty does not touch the spinner, so loading
                    // is cleared here explicitly.
                    mView.setShowLoading(false)
                    return@filter false
                }
            }
            .subscribe({ response ->
                Logger.i(TAG, String.format("available: %s", response.data!!.items!![0].availability))
                Logger.i(TAG, String.format("rdeemed rewards length: %s", response.data!!.items!!.size))
                if (response.data!!.items != null) {
                    mView.onRewardsLoaded(response.data!!.items!!)
                    mView.setRewardsPoints(response.data!!.availablePoints)
                    // Past the filter the list is non-empty, so this hides the empty view.
                    mView.setShowRewardEmptyView(response.data!!.items!!.isEmpty())
                }
                mView.setShowLoading(false)
                FCApp.analyticsManager?.apply {
                    EventDetails(EventName.LOADED_REDEEMED_REWARDS)
                        .withProperties(EventProperty.getRewardsProperties(response.data!!.items!!.size))
                        .let { logEvent(it) }
                }
            }){

                // Failures are printed, the loading indicator is cleared and the empty view is
                // shown in place of the list.
                it.printStackTrace()
                // The spinner is cleared before the empty view is shown, because
                // setShowRewardEmpty here does not clear it.
                mView.setShowLoading(false)
                setShowRewardEmpty(true)

            }
    }

    fun showRateAppDialogIfNeeded() {
        InAppRatingsHelper.showRateAppDialogIfNeeded(mView.parentActivity)
    }

    /**
     * Only swaps the empty view and the reward view. The adapter, the text and the spinner are
     * left as they are.
     */
    private fun setShowRewardEmpty(show: Boolean) {
        mView.setShowRewardEmptyView(show)
        mView.setShowRewardView(!show)
    }

}
