/*
 * Binds one Reward to a list row and opens RewardActivity when the row is tapped. getView follows
 * the convertView recycling pattern: with no recycled row it inflates reward_item and stores a
 * RewardsAdapter.ViewHolder in the row's tag, and otherwise it reads that holder back. It then
 * fills the image, points, title, lock icon and alert banner. goToRewardActivity serializes the
 * reward to JSON with Gson and sends it together with the available points.
 */
package com.cyvotor.android.rewards.presenter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyvotor.android.api.model.Reward
import com.cyvotor.android.api.model.RewardAvailability
import com.cyvotor.android.api.model.RewardStatus
import com.cyvotor.android.helper.ImageHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.RewardActivity
import com.cyvotor.android.rewards.adapter.RewardsAdapter
import com.cyvotor.android.rewards.view.RewardsAdapterView
import com.google.gson.GsonBuilder

class RewardsAdapterPresenter(view: RewardsAdapterView, isRedeemedReward: Boolean) {

    val TAG = "RewardsAdapterPresenter"
    var imageHelper: ImageHelper = ImageHelper()
    var mView: RewardsAdapterView = view
    val isRedeemedReward: Boolean = isRedeemedReward

    val REDEEM_REWARD_REQUEST_CODE = 530


    fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        var convertView = convertView
        var holder: RewardsAdapter.ViewHolder?
        val reward = mView.content[position] as Reward
        if (convertView == null) {
            convertView =
                LayoutInflater.from(mView.activity).inflate(R.layout.reward_item, null)
            holder = convertView?.let { RewardsAdapter.ViewHolder(it) }
            convertView?.tag = holder
        } else {
            // A recycled row is assumed to carry the ViewHolder set by the inflate branch above.
            holder = convertView.tag as RewardsAdapter.ViewHolder
        }

        holder?.imageView?.let {
            imageHelper.loadRedirectedImage(
                reward.thumbUrl,
                it,
                true,
                false
            )
        }


        // BADGE rewards show a single space instead of a cost. Other rewards show the value
        // followed by the localized points word; for example, 500 with "Points" gives "500
        // Points".
        if (reward.rewardType.toString() == "BADGE") {
            holder?.pointsTextView?.text = " "
        } else {
            holder?.pointsTextView?.text = String.format(
                "%s %s",
                reward.redemptionValue,
                mView.activity.getString(R.string.points)
            )
        }

        if(reward.rewardType.toString() == "BADGE"){
            holder?.rewardsNameTextview?.text = reward.title.toString()
        } else {
            holder?.rewardsNameTextview?.text = reward.title.toString()
        }

        // The listener is replaced on every bind, so a recycled row opens the reward for its
        // current position. rewardPoints is read when the row is tapped, not when it is bound.
        convertView?.setOnClickListener {
            goToRewardActivity(reward, mView.rewardPoints)
        }
        val isLocked = reward.availability == RewardAvailability.locked
        // Both visibilities are set in each case, so a recycled row does not keep the lock or
        // banner from its previous reward.
        holder?.lock?.visibility = if (isLocked) View.VISIBLE else View.GONE
        // The banner needs both INITIATED status and an exact, case-sensitive match on the
        // origination string.
        holder?.alertBanner?.visibility = if (reward.redemptionStatus == RewardStatus.INITIATED && reward.origination == "TREMENDOUS") View.VISIBLE else View.GONE
        return convertView!!
    }


    private fun goToRewardActivity(reward: Reward, availablePoints: Int) {
        val intent = Intent(mView.activity, RewardActivity::class.java)
        // The reward travels as a JSON string under "reward", and the points go as an Int under
        // "availablePoints".
        intent.putExtra("reward", GsonBuilder().create().toJson(reward))
        intent.putExtra("availablePoints", availablePoints)
        mView.activity.startActivity(intent)
    }

}
