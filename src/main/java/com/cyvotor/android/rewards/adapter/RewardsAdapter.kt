/*
 * Backs a rewards grid as a BaseAdapter. It holds the reward list and the available points, and
 * hands each row's construction to RewardsAdapterPresenter. The presenter reads content,
 * rewardPoints and activity back through RewardsAdapterView, and gets the isRedeemedReward flag at
 * construction. ViewHolder caches a row's child views so they are looked up once per inflated row.
 */
package com.cyvotor.android.rewards.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvotor.android.api.model.Reward
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.presenter.RewardsAdapterPresenter
import com.cyvotor.android.rewards.view.RewardsAdapterView
import com.cyvotor.android.view.GridViewItem

class RewardsAdapter (activity: Activity, isRedeemedReward: Boolean) : BaseAdapter(), RewardsAdapterView {
    var mPresenter: RewardsAdapterPresenter
    var mContent: ArrayList<Reward> = ArrayList()

    var mActivity: Activity = activity
    var availablePoints = 0

    init{
        // Set in init because the presenter needs both this adapter and the redeemed flag.
        mPresenter = RewardsAdapterPresenter(this, isRedeemedReward)
    }

    override fun isEmpty(): Boolean {
        return mContent.isEmpty()
    }

    /**
     * convertView is passed through so the presenter can reuse recycled rows.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return mPresenter.getView(position, convertView, parent)
    }

    /**
     * Returns the position, not the Reward. Read the item from content instead.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        // The id equals the position, so ids change whenever the list order changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return mContent.size
    }

    override val activity: Activity get() {
        return mActivity
    }

    fun setRewards(attachments:  ArrayList<Reward>) {
        // This appends and keeps duplicates: passing the same three rewards twice gives getCount
        // 6.
        mContent.addAll(attachments)
        notifyDataSetChanged()
    }

    fun setRewardsPoints(availablePoints: Int) {
        // No refresh is triggered here, so call this before setRewards, or the rows show the old
        // points until the next redraw.
        this.availablePoints = availablePoints
    }

    @Suppress("UNUSED")
    fun clear() {
        mContent.clear()
        notifyDataSetChanged()
    }

    override val content: ArrayList<Reward> get() {
        // This returns the live list, so changes made by callers affect the adapter without
        // notifying it.
        return mContent
    }

    override val rewardPoints: Int get() {
        return this.availablePoints
    }

    class ViewHolder(itemView: View){
        /**
         * These are nullable because findViewById returns null when a row layout lacks an id.
         */
        var imageView: GridViewItem?
        var pointsTextView: TextView?
        var rewardsNameTextview: TextView?
        var lock: ImageView?
        var alertBanner: RelativeLayout?

        init {
            imageView  = itemView.findViewById(R.id.rewardImageView)
            pointsTextView = itemView.findViewById(R.id.pointsTextView)
            rewardsNameTextview = itemView.findViewById(R.id.rewardsNameTextview)
            lock = itemView.findViewById(R.id.lock)
            alertBanner = itemView.findViewById(R.id.alert_banner)
        }
    }
}
