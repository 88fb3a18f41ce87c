/*
 * Lists communities for the user to pick from, showing each one's name and icon, with an inactive
 * label where it applies. Tapping an active row goes to the registered listener if there is one;
 * otherwise a PostLoginCommunitiesEvent is posted on the bus. Tapping an inactive row opens the
 * inactive-community dialog instead. removeItem, addItem and clear cast mContent to ArrayList and
 * change it in place, so they rely on the list given to setData, or the default one, being a
 * mutable ArrayList.
 */
package com.cyvotor.android.home.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.events.PostLoginCommunitiesEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.SwitchIconHolderHelper
import com.cyvotor.android.home.presenter.ManageCommunitiesPresenter
import com.cyvotor.android.library.R

class CommunitiesSheetSelectionAdapter(activity: Activity) : RecyclerView.Adapter<CommunitiesSheetSelectionAdapter.ViewHolder>() {
    
    var mContent: List<Community> = ArrayList()
    var onCommunitySelectedListener: OnCommunitySelectedListener? = null
    val mActivity: Activity = activity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mActivity).inflate(R.layout.community_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val community = mContent[position]
        holder.textView.text = mContent[position].name?.let {
            // The suffix is added only when active is exactly false, so a null active counts as
            // active. A null name leaves the row text null.
            it + if (mContent[position].active == false){ " (" + mActivity.resources.getString(R.string.inactive) + ")" } else "" }
        val iconHolder = SwitchIconHolderHelper.getSwitchIconHolderFromCommunity(community.name)
        // A community without its own icon shows the layout's default launch_icon, also on a
        // recycled row.
        holder.icon.setImageResource(iconHolder?.appIconRes ?: R.drawable.launch_icon)
        holder.view.setOnClickListener {
            // Same rule as the label: only an explicit false blocks selection.
            if (community.active != false) {
                if (onCommunitySelectedListener != null) {
                    onCommunitySelectedListener?.onCommunitySelected(community)
                } else {
                    // The adapter's item count at the moment of the tap is sent along with the
                    // chosen community.
                    BusProvider.post(PostLoginCommunitiesEvent(community, itemCount, true))
                }
            } else {
                ManageCommunitiesPresenter.showCommunityInactiveDialog(mActivity, community)
            }
        }
    }

    fun removeItem(community: Community) {
        (mContent as ArrayList).remove(community)
        notifyDataSetChanged()
    }

    fun addItem(community: Community) {
        (mContent as ArrayList).add(community)
        notifyDataSetChanged()
    }

    /**
     * Keeps a reference to the caller's list, not a copy, so later addItem, removeItem and clear
     * change that same list.
     */
    fun setData(communities: List<Community>) {
        this.mContent = communities
        notifyDataSetChanged()
    }

    fun clear() {
        (mContent as ArrayList).clear()
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: View = itemView
        var icon = itemView.findViewById<android.widget.ImageView>(R.id.community_icon)
        var textView: TextView = itemView.findViewById(R.id.community_name)
    }

    interface OnCommunitySelectedListener {
        fun onCommunitySelected(community: Community)
    }
}
