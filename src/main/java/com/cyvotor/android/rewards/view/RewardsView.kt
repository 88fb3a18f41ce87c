/*
 * Sets out what the rewards list screen must support: it receives loaded rewards, shows the point
 * balance either as an Int or as styled Spannable text, and switches between loading, empty and
 * content states.
 */
package com.cyvotor.android.rewards.view

import android.app.Activity
import android.text.Spannable
import com.cyvotor.android.api.model.Reward
import java.util.ArrayList

interface RewardsView {

    /**
     * This is nullable, so callers must handle the screen having no activity.
     */
    val parentActivity: Activity?
    
    fun onRewardsLoaded(rewards: ArrayList<Reward>)
    
    fun setRewardsPoints(availablePoints: Int)
    fun setAvailablePoints(value: Spannable)
    fun setShowAvailablePoints(show: Boolean)
    
    fun setEmptyViewText(value: String)
    fun setShowRewardEmptyView(show: Boolean)
    
    fun setShowRewardView(show: Boolean)
    
    fun setShowLoading(show: Boolean)
    
    fun scrollViewToTop()
    
    fun clearAdapter()
}
