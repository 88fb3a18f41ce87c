/*
 * Declares what a single-reward screen must offer. Each text setter is paired with a show/hide
 * toggle, and the redeem button exposes its label, enabled state, loading state, alpha and
 * visibility separately. Callbacks report whether redemption succeeded.
 */
package com.cyvotor.android.rewards.view

import android.widget.ImageView
import com.cyvotor.android.base.view.BaseView

interface RewardView : BaseView {

    fun onRewardRedeemed()
    
    fun onRewardNotRedeemed()
    
    fun onRewardRedeemClicked()
    
    fun setRewardTitle(text: String)
    
    fun setRedeemStatus(text: String)
    fun setShowRedeemStatus(show: Boolean)
    
    fun setRewardValue(text: String)
    fun setShowRewardValue(show: Boolean)
    
    fun setShowLockedView(show: Boolean)
    
    fun setRewardDescription(text: String)
    fun setShowDescription(show: Boolean)
    
    fun setPreRedeemMessage(text: String)
    
    fun setRedeemButtonText(text: String)
    fun setEnableRedeemButton(isEnable: Boolean)
    /**
     * This overload is chosen by parameter type: the Boolean form passes a loading flag rather
     * than a label string.
     */
    fun setRedeemButtonText(isLoading: Boolean)
    fun setRedeemButtonAlpha(alpha: Float)
    fun setShowRedeemButton(visibility: Boolean)
    
    fun setRedeemRewardPoints(text: String)
    fun setShowRedeemPoints(shows: Boolean)
    
    fun setShowContactUsLayout(show: Boolean)
    fun setShowAlertBanner(show: Boolean)
    fun setShowProgressBar(show: Boolean)
    
    fun setRedemptionText(text: String)
    fun setShowRedemptionText(visibility: Boolean)
    
    /**
     * The ImageView itself is exposed, so callers load artwork into it directly.
     */
    val rewardImage: ImageView
}
