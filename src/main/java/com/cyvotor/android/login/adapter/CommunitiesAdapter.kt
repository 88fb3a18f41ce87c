/*
 * List adapter for communities: it draws one row per Community and sends row taps to a registered
 * listener, or to an event bus when none is set. An inactive community gets an "inactive" suffix
 * on its label, and tapping it opens a dialog instead of selecting it. A per-row delete icon is
 * shown only when the adapter is built with showDeleteIcon, and its taps go to a separate
 * listener. setData replaces the backing list, while addItem, removeItem and clear change that
 * list in place and then refresh every row.
 */
package com.cyvotor.android.login.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.events.PostLoginCommunitiesEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.home.presenter.ManageCommunitiesPresenter
import com.cyvotor.android.library.R

@Suppress("unused")
class CommunitiesAdapter(
        private val activity: Activity,
        val showDeleteIcon: Boolean = false)
    : RecyclerView.Adapter<CommunitiesAdapter.ViewHolder>() {

    /**
     * Starts as an empty ArrayList; addItem, removeItem and clear cast it to ArrayList, so after
     * setData they only work if the list passed there is an ArrayList.
     */
    var mContent: List<Community> = ArrayList()
    private var onCommunitySelectedListener: OnCommunitySelectedListener? = null
    private var onDeleteCommunitySelectedListener: OnCommunitySelectedListener? = null

    val mActivity: Activity = activity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_community, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val community = mContent[position]
        // A null name leaves the label empty. Otherwise, for a name "Alpha" with active == false,
        // the label becomes "Alpha (" + inactive string + ")", and with active true or null it is
        // just "Alpha".
        holder.textView.text = (if(mContent[position].name != null) mContent[position].name + (if(community.active == false) " (" + activity.resources.getString(R.string.inactive) + ")" else "") else null)

        holder.view.setOnClickListener {
            // active is nullable, and only an explicit false blocks selection; null counts as
            // active.
            if (community.active != false) {
                if (onCommunitySelectedListener != null) {
                    onCommunitySelectedListener?.onCommunitySelected(community)
                } else {
                    // With no listener, the selection is posted to the bus together with the
                    // current row count and true.
                    BusProvider.post(PostLoginCommunitiesEvent(community, itemCount, true))
                }
            } else {
                ManageCommunitiesPresenter.showCommunityInactiveDialog(activity, community)
            }
        }

        // Set on every bind because recycled holders keep the visibility from their previous row.
        holder.deleteIcon.visibility = if (showDeleteIcon) View.VISIBLE else View.GONE
        holder.deleteIcon.setOnClickListener {
            // With no delete listener set, a tap on the icon does nothing.
            if (onDeleteCommunitySelectedListener != null) {
                onDeleteCommunitySelectedListener?.onCommunitySelected(community)
            }
        }

    }

    @Suppress("UNUSED")
    fun removeItem(community: Community) {
        (mContent as ArrayList<Community>).remove(community)
        // Redraws every row rather than just the changed one.
        notifyDataSetChanged()
    }

    @Suppress("UNUSED")
    fun addItem(community: Community) {
        (mContent as ArrayList<Community>).add(community)
        notifyDataSetChanged()
    }

    fun setData(communities: List<Community>) {
        // Keeps the caller's list object itself, so later addItem, removeItem or clear calls
        // change that same list.
        mContent = communities
        notifyDataSetChanged()
    }

    fun clear() {
        (mContent as ArrayList<Community>).clear()
        notifyDataSetChanged()
    }

    fun getOnCommunitySelectedListener(): OnCommunitySelectedListener? = onCommunitySelectedListener

    fun setOnCommunitySelectedListener(onCommunitySelectedListener: OnCommunitySelectedListener?) {
        this.onCommunitySelectedListener = onCommunitySelectedListener
    }

    fun getOnDeleteCommunitySelectedListener(): OnCommunitySelectedListener? = onDeleteCommunitySelectedListener

    fun setOnDeleteCommunitySelectedListener(onDeleteCommunitySelectedListener: OnCommunitySelectedListener?) {
        this.onDeleteCommunitySelectedListener = onDeleteCommunitySelectedListener
    }

    interface OnCommunitySelectedListener {
        fun onCommunitySelected(community: Community)
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only fills them in.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: View = itemView
        var deleteIcon = itemView.findViewById<ImageView>(R.id.item_delete)
        var textView: TextView = itemView.findViewById<View>(R.id.communityTextView) as TextView
    }

}
