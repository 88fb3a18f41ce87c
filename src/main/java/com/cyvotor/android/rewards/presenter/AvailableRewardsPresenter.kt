/*
 * Fetches the rewards the user can still redeem and moves a RewardsView through its loading,
 * filled and empty states. onCreate only starts loadRewards. loadRewards shows the spinner and
 * asks the rewards endpoint for data. A response whose item list is null or empty is stopped in
 * the filter and turns into the empty view, carrying any message from the server. Otherwise the
 * points label is set and the adapter is refilled. setShowRewardEmpty and setAvailablePoints are
 * the shared helpers that change the view.
 */
package com.cyvotor.android.rewards.presenter

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.view.RewardsView

class AvailableRewardsPresenter (view: RewardsView) {

    val TAG = "RewardsPresenter"
    var mView: RewardsView = view

    fun onCreate (savedInstance: Bundle?) {
        loadRewards()
    }

    fun loadRewards() {
        mView.setShowLoading(true)
        QualeVioApi.run { QualeVioApi.endpoints.getRewards() }
            // An empty result shows the empty view and stops the stream here
            .filter { response ->
                if (response.data?.items != null && !response.data?.items!!.isEmpty()) {
                    return@filter true
                } else {
                    setShowRewardEmpty(true, response.data?.maxPointsRedeemedMessage)
                    return@filter false
                }
            }
            .subscribe( { response ->
                Logger.i(TAG, String.format("available data : %s", response.data))
                // The filter only guarantees a non-empty item list, so availablePoints must also
                // be non-null or this !! throws and the error branch runs.
                setAvailablePoints(response.data!!.availablePoints!!)
                Logger.i(TAG, String.format("available: %s", response.data!!.items!![0].availability))
                // clearAdapter runs before onRewardsLoaded, so each successful load starts from an
                // emptied adapter.
                mView.clearAdapter()
                mView.onRewardsLoaded(response.data!!.items!!)
                mView.setRewardsPoints(response.data!!.availablePoints)
                mView.scrollViewToTop()
                mView.setShowLoading(false)
                // The event is logged only when an analytics manager is set, and it carries the
                // count of loaded items.
                FCApp.analyticsManager?.apply {
                    EventDetails(EventName.LOADED_AVAILABLE_REWARDS)
                        .withProperties(EventProperty.getRewardsProperties(response.data!!.items!!.size))
                        .let { logEvent(it) }
                }
            }) {
                // On failure the error is logged, the loading indicator is cleared and the empty
                // view is shown in place of the list.
                mView.setShowLoading(false)
                Logger.i(TAG, String.format("available rewards error: %s", it))
                setShowRewardEmpty(true)
            }
    }

    /**
     * When show is true the list is cleared and the points label hidden. Loading is turned off in
     * every case, and the empty view and reward view are always set opposite to each other. A null
     * emptyText leaves the current empty text unchanged, so the error path, which passes none,
     * keeps whatever text was last set.
     */
    private fun setShowRewardEmpty (show: Boolean, emptyText: String? = null) {
        if (show) {
            mView.clearAdapter()
            mView.setShowAvailablePoints(false)
        }

        mView.setShowRewardEmptyView(show)
        mView.setShowLoading(false)
        mView.setShowRewardView(!show)
        if (emptyText != null) {
            mView.setEmptyViewText(emptyText)
        }
    }

    private fun setAvailablePoints (value: Int) {
        // This needs a non-null parentActivity, or the !! throws.
        val text = mView.parentActivity!!.getString(R.string.available_points)
        val htmlAsSpanned = String.format(text, value)
        val spannable = SpannableString(htmlAsSpanned)
        // Color.parseColor throws IllegalArgumentException if the stored theme colour string
        // cannot be parsed.
        val color: ForegroundColorSpan = ForegroundColorSpan(Color.parseColor(MyPreferences.themeColor))
        // Spanning from 0 to the full length colours the whole label. For example, a format "%d
        // points" with value 120 gives "120 points", and all 10 characters are tinted.
        spannable.setSpan(color, 0, htmlAsSpanned.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        mView.setAvailablePoints(spannable)
    }

}
