/*
 * Gives a rewards list adapter its host activity, the rewards to show and the user's point
 * balance.
 */
package com.cyvotor.android.rewards.view

import android.app.Activity
import com.cyvotor.android.api.model.Reward
import java.util.ArrayList

interface RewardsAdapterView {

    val activity: Activity
    val content: ArrayList<Reward>
    val rewardPoints: Int
}
