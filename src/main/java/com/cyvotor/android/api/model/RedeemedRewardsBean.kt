/*
 * Redeemed rewards with a description and the points still available.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class RedeemedRewardsBean {
    var description: String? = null
    var items: ArrayList<Reward>? = null
    var availablePoints: Int = 0
}
