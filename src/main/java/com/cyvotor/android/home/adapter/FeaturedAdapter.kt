/*
 * Shows featured content as cards, each with a cover image, a title and a category name. The list
 * comes from the constructor or setData, and setData replaces it and redraws every card. A tap
 * reads the item's id and type: MOD opens ActivityDetailActivity marked as moderator content, USER
 * opens MemberForumActivity, and any other type does nothing.
 */
package com.cyvotor.android.home.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.MemberForumActivity
import com.cyvotor.android.api.model.ActivityType
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.helper.CustomPicasso
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R

class FeaturedAdapter(private var data: List<Content>, private val mActivity: Activity) : RecyclerView.Adapter<FeaturedAdapter.FeaturedViewHolder>() {

    fun setData(data: List<Content>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeaturedViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.activity_list_featured_item, parent, false)
        return FeaturedViewHolder(v, mActivity)
    }

    override fun onBindViewHolder(holder: FeaturedViewHolder, position: Int) {
        Logger.i("FeaturedAdapter", "onBindViewHolder: pos: $position")
        // A null or blank cover cancels a load still pending for this recycled view and shows the
        // layout's default cover.
        if (data[position].widgetCover?.isNotBlank() == true) {
            // The check above ensures widgetCover is non-null at this point.
            FCApp.imageHelper.loadRedirectedImage(data[position].widgetCover!!, holder.coverImageView)
        } else {
            CustomPicasso.with(FCApp.application).cancelRequest(holder.coverImageView)
            holder.coverImageView.setImageResource(R.drawable.discussion_image)
        }

        // The id and type are read from the current list when the card is tapped, at the position
        // this row was bound to.
        holder.itemView.setOnClickListener {
            val id = data[position].id
            val type = data[position].type

            when (type) {
                // The id is sent as a string extra under contentId to either screen.
                ActivityType.MOD -> onActivityClicked(id.toString())
                ActivityType.USER -> onMemberForumClicked(id.toString())
                else -> {}
            }
        }

        holder.titleTextView.text = data[position].title
        // A null category gives a null subtitle, so the TextView shows nothing.
        holder.subTitleTextView.text = data[position].category?.name
    }

    override fun getItemCount(): Int {
        return data.size
    }

    private fun onActivityClicked(activityId: String) {
        val intent = Intent(mActivity, ActivityDetailActivity::class.java)
        intent.putExtra("contentId", activityId)
        // Only the detail screen gets isModContent; the member forum intent carries contentId
        // alone.
        intent.putExtra("isModContent", true)
        mActivity.startActivity(intent)
    }

    private fun onMemberForumClicked(activityId: String) {
        val intent = Intent(mActivity, MemberForumActivity::class.java)
        intent.putExtra("contentId", activityId)
        mActivity.startActivity(intent)
    }

    /**
     * Looks up the card's views once per holder, so binding only sets their content.
     */
    open class FeaturedViewHolder(itemView: View, activity: Activity) : RecyclerView.ViewHolder(itemView) {
        val TAG: String = "FeaturedViewHolder"

        var titleTextView: TextView
        var subTitleTextView: TextView
        var mActivity: Activity = activity
        var coverImageView: ImageView

        init {
            titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)
            subTitleTextView = itemView.findViewById<TextView>(R.id.subTitleTextView)
            // Keeps the layout's current typeface family and adds italic to the subtitle.
            subTitleTextView.setTypeface(subTitleTextView.typeface, Typeface.ITALIC)
            coverImageView = itemView.findViewById<ImageView>(R.id.coverImageView)
        }
    }
}
