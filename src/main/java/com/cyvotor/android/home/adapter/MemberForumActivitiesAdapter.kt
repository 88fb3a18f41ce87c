/*
 * Backs a RecyclerView list of Content rows whose creation and binding are handed to
 * MemberActivitiesAdapterPresenter, which reads the list and host Activity back through getContent
 * and getActivity. Rows enter only through setData, which appends, and leave through clearContent.
 * Each view holder joins the Otto bus while its view is attached to the window and leaves it when
 * detached. While on the bus, it forwards comment and like events to the presenter together with
 * itself.
 */
package com.cyvotor.android.home.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.Content
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.NewLikeEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.home.presenter.MemberActivitiesAdapterPresenter
import com.cyvotor.android.home.view.MemberActivitiesAdapterView
import com.cyvotor.android.library.R
import com.squareup.otto.Subscribe

class MemberForumActivitiesAdapter(private val mActivity: Activity)
    : RecyclerView.Adapter<MemberForumActivitiesAdapter.ActivityViewHolder>(), MemberActivitiesAdapterView {

    var TAG: String = "ContentAdapter"

    private var mPresenter: MemberActivitiesAdapterPresenter = MemberActivitiesAdapterPresenter(this)
    /**
     * getItemCount reports this list's size, so every change to it must be followed by a notify
     * call, as setData and clearContent do.
     */
    private var mContent: ArrayList<Content> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        return mPresenter.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    override fun getActivity(): Activity {
        return mActivity
    }


    /**
     * Each detach unregisters the holder and each attach registers it again, so bus registrations
     * stay balanced as rows scroll in and out.
     */
    override fun onViewDetachedFromWindow(holder: ActivityViewHolder) {
        super.onViewDetachedFromWindow(holder)

        holder.onDetached()
    }

    override fun onViewAttachedToWindow(holder: ActivityViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onAttached()
    }

    /**
     * Appends rather than replaces: calling setData twice with the same two items gives four rows,
     * so call clearContent first to replace the data.
     */
    fun setData(content: ArrayList<Content>) {
        mContent.addAll(content)
        notifyDataSetChanged()
    }

    fun clearContent() {
        mContent.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, not a copy, so the presenter sees setData and clearContent
     * changes at once.
     */
    override fun getContent(): ArrayList<Content> {
        return mContent
    }

    class ActivityViewHolder(itemView: View, presenter: MemberActivitiesAdapterPresenter) : RecyclerView.ViewHolder(itemView) {

        /**
         * Starts null; the log lines use a safe call, so a holder with no content logs "id:null"
         * instead of failing.
         */
        var activity: Content? = null
        var mView: View? = itemView
        val TAG: String = "ActivityViewHolder"
        var mPresenter: MemberActivitiesAdapterPresenter

        var titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        var subTitleTextView: TextView = itemView.findViewById(R.id.subTitleTextView)
        var commentsTextView: TextView = itemView.findViewById(R.id.commentsTextView)
        var coverImageView: ImageView = itemView.findViewById(R.id.coverImageView)
        var likesTextView: TextView = itemView.findViewById(R.id.likesTextView)
        var userNameImageLayout: RelativeLayout = itemView.findViewById(R.id.userNameImageLayout)
        var userImageView: ImageView = itemView.findViewById(R.id.userImageView)
        var userNameTextView: TextView = itemView.findViewById(R.id.userNameTextView)
        var pointsTextView: TextView = itemView.findViewById(R.id.pointsTextView)
        var pointsSubtitleTextView: TextView = itemView.findViewById(R.id.pointsSubtitleTextView)

        init {
            mPresenter = presenter
        }

        // Subscribes to comment and like events while the row is on screen
        fun onAttached() {
            BusProvider.register(this)
            Logger.i(TAG, String.format("Registered, id:%s", activity?.id))

        }

        fun onDetached() {
            Logger.i(TAG, String.format("onDetached, id:%s", activity?.id))
            BusProvider.unregister(this)

        }

        /**
         * Every registered holder gets every posted event, whatever row it concerns, so this
         * holder is passed along for the presenter to act on this row.
         */
        @Subscribe
        fun onCommentPostedEvent(event: CommentPostedEvent) {
            Logger.i(TAG, String.format("onCommentPostedEvent: %s, id: %s", event.comments.toString(), event.id))
            mPresenter.onCommentPostedEvent(event, this)
        }

        @Subscribe
        fun onNewLikeEvent(event: NewLikeEvent) {
            Logger.i(TAG, String.format("onNewLikeEvent: %s, id: %s", event.activityId, event.count))

            mPresenter.onNewLikeEvent(event, this)

        }

    }


}
