/*
 * Binds forum content items to list view holders and turns taps into screens or API calls.
 * `onCreateViewHolder` inflates the card and hands this presenter to the holder.
 * `onBindViewHolder` fills it from `mView.getContent()` at the given position and stores that item
 * in `holder.activity`. The event handlers later match incoming comment and like events against
 * that stored item's id, so they only update holders that were bound first. Like taps call the API
 * directly and show the count it returns.
 */
package com.cyvotor.android.home.presenter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.adapter.MemberForumActivitiesAdapter
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentVotingType
import com.cyvotor.android.comments.OldCommentsActivity
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.NewLikeEvent
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.home.view.MemberActivitiesAdapterView
import com.cyvotor.android.library.R

/**
 * Binds member forum cards. Taps on the title, the cover or the whole card open the activity
 * detail screen; a tap on the comment count opens the post's thread.
 */
class MemberActivitiesAdapterPresenter (view: MemberActivitiesAdapterView) {
    val TAG = "ContentAdapterPresenter"
    var mView = view

    // region View Interactions

    private fun onActivityClicked(activity: Content) {
        // Commenting is allowed only when the item is not archived. The id is sent as a string,
        // and the item's comment count goes with it.
        val intent = Intent(mView.getActivity(), ActivityDetailActivity::class.java)
        intent.putExtra("contentId", activity.id.toString())
        intent.putExtra("isModContent", false)
        intent.putExtra("isPostingAttachmentEnabled", activity.attachToCommentsEnabled)
        intent.putExtra("privateCommentsEnabled",  activity.isPrivateCommentsAllowed)
        intent.putExtra("isCommentingEnabled",  !(activity.isArchived))
        intent.putExtra("commentsCount",  activity.commentCount)
        mView.getActivity().startActivity(intent)
    }

    private fun onCommentsClicked(activityId: String?) {
        val intent = Intent(mView.getActivity(), OldCommentsActivity::class.java)
        intent.putExtra("contentId", activityId)
        mView.getActivity().startActivity(intent)
    }

    private fun loadActivityCoverImage(activity: Content, viewHolder: MemberForumActivitiesAdapter.ActivityViewHolder) {

        val widget = activity.widgetCover
        // The layout params are read before the image is set and written back afterward unchanged.
        // When `widgetCover` is null, a bundled discussion drawable is shown instead.
        val params = viewHolder.coverImageView.getLayoutParams()
        if (widget == null) {
            viewHolder.coverImageView.setImageResource(R.drawable.discussion_image)
        } else {
            FCApp.imageHelper.loadRedirectedImage(widget, viewHolder.coverImageView)
        }
        viewHolder.coverImageView.setLayoutParams(params)
    }

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberForumActivitiesAdapter.ActivityViewHolder {
        val view = LayoutInflater.from(mView.getActivity()).inflate(R.layout.member_forum_card, parent, false)
        return MemberForumActivitiesAdapter.ActivityViewHolder(view, this)
    }

    fun onBindViewHolder(holder: MemberForumActivitiesAdapter.ActivityViewHolder, position: Int) {
        // `position` must be a valid index into the view's current content list.
        val activity = mView.getContent()[position]
        holder.activity = activity

        // One listener is shared by the title, the cover image and the whole card, so all three
        // open the same detail screen.
        val listener = View.OnClickListener {
            onActivityClicked(activity)
        }

        holder.userNameImageLayout.setVisibility(View.VISIBLE)
        FCApp.imageHelper.loadRedirectedImage(activity.author?.avatar, holder.userImageView,
                true, true, R.drawable.user_icon)
        holder.userNameTextView.setText(String.format(mView.getActivity().getString(R.string.posted_by_user), activity.author?.username))

        holder.coverImageView.setVisibility(View.GONE)
        holder.titleTextView.setText(activity.title)

        holder.titleTextView.setOnClickListener(listener)

        holder.subTitleTextView.setText(HtmlHelper.fromHtml(activity.description))

        holder.commentsTextView.setText(activity.commentCount.toString())
        holder.commentsTextView.setOnClickListener(View.OnClickListener {
            onCommentsClicked(activity.id.toString())
        })


        holder.likesTextView.setText(activity.likeCount.toString())
        holder.likesTextView.setOnClickListener(View.OnClickListener {
            // A tap sends a like request and shows the `likeCount` from the response. Errors are
            // only printed, so the text keeps its last value.
            QualeVioApi.run { QualeVioApi.endpoints.likeContent(activity.id.toString()) }
                    .subscribe({ lesson ->
                        holder.likesTextView.setText(lesson.data?.likeCount.toString())
                    }, Throwable::printStackTrace)
        })


        // Check user points
        if (activity.points != null && activity.points!! > 0) {
            holder.pointsTextView.setText(activity.points.toString())
            holder.pointsTextView.setVisibility(View.VISIBLE)
        } else
            holder.pointsTextView.setVisibility(View.GONE)


        loadActivityCoverImage(activity, holder)

        holder.coverImageView.setOnClickListener(listener)

        holder.mView?.setOnClickListener(listener)

        // Determine if the ratings or likes are to be shown
        if (activity.contentVotingType == ContentVotingType.RATING) {
            holder.likesTextView.setVisibility(View.GONE)
        } else {
            holder.likesTextView.setVisibility(View.VISIBLE)
        }
    }

    fun onCommentPostedEvent(event: CommentPostedEvent, holder: MemberForumActivitiesAdapter.ActivityViewHolder) {
        val eventActivityId = event.id
        // Ids are compared as strings. The bound item's count is raised by one and shown, so each
        // new comment counts and a later rebind keeps it.
        if (eventActivityId?.equals(holder.activity?.id.toString())!!) {
            holder.activity?.let { it.commentCount = it.commentCount + 1 }
            holder.commentsTextView.text = holder.activity?.commentCount.toString()
        }
    }

    // Like event
    fun onNewLikeEvent(event: NewLikeEvent, viewHolder: MemberForumActivitiesAdapter.ActivityViewHolder) {
        // Only the text changes. The bound item's `likeCount` is not updated, so a later rebind
        // shows the item's stored count rather than the event's.
        val activityId = event.activityId
        if (activityId.contentEquals(viewHolder.activity?.id.toString())) {
            viewHolder.likesTextView.text = event.count.toString()
        }
    }
    // endregion


}
