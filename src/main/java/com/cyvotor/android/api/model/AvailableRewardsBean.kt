/*
 * Carries a point balance, a description and a list of rewards, plus whether the redemption
 * maximum is reached and its message.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class AvailableRewardsBean {

    var availablePoints: Int = 0
    var description: String? = null
    var items: ArrayList<Reward>? = null
    var maxPointsRedeemedMessage: String? = null
    var isMaxPointsRedeemed: Boolean? = null

}
