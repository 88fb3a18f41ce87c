/*
 * Shows a list of Content items in a RecyclerView, handing view creation and binding to
 * MemberActivitiesAdapterPresenter, which reads the list and Activity back through getContent and
 * getActivity. Each view holder subscribes to the event bus while its view is in the window, and
 * passes comment and like events on to the presenter. Holders in the window are tracked in a set.
 * A listener on the RecyclerView itself unregisters them all when the whole list leaves the window
 * and registers them again when it returns, and mListDetached tells the per-holder detach callback
 * that this list-wide pass has already run.
 */
package com.cyvotor.android.activity.adapter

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

class MemberForumActivitiesAdapter(activity: Activity) : RecyclerView.Adapter<MemberForumActivitiesAdapter.ActivityViewHolder>(),
        MemberActivitiesAdapterView {
    var TAG = "ContentAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        return mPresenter.onCreateViewHolder(parent, viewType);
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        return mPresenter.onBindViewHolder(holder, position);
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    override fun getActivity(): Activity {
        return mActivity;
    }

    private var mPresenter = MemberActivitiesAdapterPresenter((this));
    private val mActivity: Activity = activity;
    private var mContent: ArrayList<Content> = arrayListOf();
    /**
     * Holders whose views are currently in the window, as reported by onViewAttachedToWindow; the
     * window listener walks this set to unregister or re-register them all at once.
     */
    private val mAttachedHolders = HashSet<ActivityViewHolder>()
    /**
     * True from the moment the RecyclerView leaves the window and every tracked holder has been
     * unregistered, until it is attached again.
     */
    private var mListDetached = false
    private val mWindowListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Acts only after a detach from the window; on a first attach, holders register
            // themselves through onViewAttachedToWindow.
            if (!mListDetached) return
            mListDetached = false
            // Iterates a copy because onViewAttachedToWindow adds to the same set while each
            // holder is re-registered with the bus.
            mAttachedHolders.toList().forEach { this@MemberForumActivitiesAdapter.onViewAttachedToWindow(it) }
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Holders stay in the set so that they can be re-registered when the list returns to
            // the window.
            mAttachedHolders.forEach { it.onDetached() }
            mListDetached = true
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The window listener is hooked only while this adapter is attached to a RecyclerView, and
        // is removed again in onDetachedFromRecyclerView.
        recyclerView.addOnAttachStateChangeListener(mWindowListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeOnAttachStateChangeListener(mWindowListener)
    }

    class ActivityViewHolder(itemView: View, presenter:MemberActivitiesAdapterPresenter) : RecyclerView.ViewHolder(itemView) {
        var mView: View? = itemView;
        val TAG = "ActivityViewHolder";
        var activity: Content? = null;
        var mPresenter : MemberActivitiesAdapterPresenter = presenter;
        var titleTextView: TextView = itemView.findViewById(R.id.titleTextView);
        var subTitleTextView: TextView = itemView.findViewById(R.id.subTitleTextView);
        var commentsTextView: TextView = itemView.findViewById(R.id.commentsTextView);
        var coverImageView: ImageView = itemView.findViewById(R.id.coverImageView);
        var likesTextView: TextView = itemView.findViewById(R.id.likesTextView);
        var userNameImageLayout: RelativeLayout = itemView.findViewById(R.id.userNameImageLayout);
        var userImageView: ImageView = itemView.findViewById(R.id.userImageView);
        var userNameTextView: TextView = itemView.findViewById(R.id.userNameTextView);
        var pointsTextView: TextView = itemView.findViewById(R.id.pointsTextView);

        fun onAttached() {
            // Registering lets the @Subscribe methods below receive events, and pairs with the
            // unregister in onDetached.
            BusProvider.register(this);
            Logger.i(TAG, String.format("Registered, id:%s", activity?.id));
        }

        fun onDetached() {
            Logger.i(TAG, String.format("onDetached, id:%s", activity?.id));
            BusProvider.unregister(this);
        }

        @Subscribe
        fun onCommentPostedEvent(event: CommentPostedEvent) {
            Logger.i(TAG, String.format("onCommentPostedEvent: %s, id: %s", event.comments.toString(), event.id));
            // Every registered holder receives every posted event, and any check that it concerns
            // this holder's item is left to the presenter.
            mPresenter.onCommentPostedEvent(event, this);
        }

        @Subscribe
        fun onNewLikeEvent(event: NewLikeEvent) {
            Logger.i(TAG, String.format("onNewLikeEvent: %s, id: %s", event.activityId, event.count))
            mPresenter.onNewLikeEvent(event, this);
        }
    }

    override fun onViewDetachedFromWindow(holder: ActivityViewHolder) {
        super.onViewDetachedFromWindow(holder);
        // When the holder was tracked and the whole list is already detached, the window listener
        // has already unregistered it, so the unregister is skipped. In every other case it is
        // unregistered here.
        if (mAttachedHolders.remove(holder) && mListDetached) return
        holder.onDetached();
    }

    override fun onViewAttachedToWindow(holder: ActivityViewHolder) {
        super.onViewAttachedToWindow(holder)
        mAttachedHolders.add(holder)
        holder.onAttached();
    }

    fun setData(content: ArrayList<Content>) {
        // Appends rather than replaces, so reloading a list needs clearContent first.
        mContent.addAll(content);
        notifyDataSetChanged();
    }

    fun clearContent() {
        mContent.clear()
        notifyDataSetChanged()
    }

    override fun getContent(): ArrayList<Content> {
        return mContent;
    }
}
