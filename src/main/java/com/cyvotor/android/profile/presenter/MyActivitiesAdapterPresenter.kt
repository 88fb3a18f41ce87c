/*
 * Turns each entry of the user's activity list into a row and sends taps to the screen that fits
 * the entry's type. onCreateViewHolder inflates the row layout, and onBindViewHolder fills it from
 * mView.getContent() at the given position. Taps on a row call goToContentComments for
 * comment-related types and goToActivity for all others. For file-related types a thumbnail is
 * shown, and tapping it opens GalleryActivity with the attachment sent as JSON. Every navigation
 * starts from the view's host activity, taken from mView.getActivity().
 */
package com.cyvotor.android.profile.presenter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.MemberForumActivity
import com.cyvotor.android.api.model.FileType
import com.cyvotor.android.api.model.NotificationBean
import com.cyvotor.android.api.model.NotificationType.*
import com.cyvotor.android.comments.OldCommentsActivity
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.GalleryType
import com.cyvotor.android.helper.NotificationsHelper
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.MyActivitiesAdapter
import com.cyvotor.android.profile.view.MyActivitiesAdapterView
import com.google.gson.GsonBuilder

import java.util.Date

class MyActivitiesAdapterPresenter(var mView: MyActivitiesAdapterView) {

    val TAG = "MyActivitiesAdapterPresenter"

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyActivitiesAdapter.ViewHolder {
        return MyActivitiesAdapter.ViewHolder(LayoutInflater.from(mView.getActivity()).
                inflate(R.layout.my_activity_item, parent, false))
    }

    /**
     * The position must index into mView.getContent(), so the adapter's item count has to match
     * that list's size. The holder is nullable, so each write is skipped when it is null.
     */
    fun onBindViewHolder(holder: MyActivitiesAdapter.ViewHolder?, position: Int) {
        val activity = mView.getContent()[position]

        holder?.title?.text = NotificationsHelper.getMyActivityFormatted(activity)
        holder?.activityTimeText?.text = DateHelper.getPrettyTime(Date(activity.actionDate))

        holder?.itemView?.setOnClickListener {
            // Seven comment-related types open the comment thread; any other type, including file
            // likes and ratings, goes to goToActivity.
            if (activity.type == CONTENT_COMMENT || activity.type == COMMENT_UPLOAD ||
                    activity.type == CONTENT_COMMENT_FLAG || activity.type == COMMENT ||
                    activity.type == CONTENT_COMMENT_LIKE || activity.type == UPLOADED_FILE_COMMENT
                    || activity.type == UPLOADED_FILE_COMMENT_FLAG) {
                // Both comment ids come from the optional contentComment. When it is absent they
                // are null, so only contentId reaches the comments screen.
                goToContentComments(activity.contentComment?.parentId, activity.contentComment?.id, activity.contentId)
            } else {
                goToActivity(activity)
            }
        }

        // Hide image and video icon on every bind
        holder?.videoIcon?.visibility = View.GONE
        holder?.imageView?.visibility = View.GONE

        // Only these six types get a thumbnail. For every other type the image and video icon stay
        // hidden after the reset above.
        if (activity.type == UPLOADED_FILE_LIKE || activity.type == UPLOADED_FILE_RATING ||
                activity.type == UPLOADED_FILE_COMMENT || activity.type == UPLOADED_FILE_COMMENT_LIKE ||
                activity.type == UPLOADED_FILE_FLAG || activity.type == CONTENT_UPLOAD) {
            // All three branches load the same thumbnail. They differ only in when the video icon
            // is shown: always for VIDEO, never for IMAGE, and for any other type only when the
            // file URL looks like a video.
            if(activity.attachment?.type == FileType.IMAGE) {
                FCApp.imageHelper.loadRedirectedImage(activity.attachment?.thumbnailUrl, holder?.imageView!!, true, true, -1, true)
            }
            else if (activity.attachment?.type == FileType.VIDEO) {
                FCApp.imageHelper.loadRedirectedImage(activity.attachment?.thumbnailUrl, holder?.imageView!!, true, true, -1, true)
                holder.videoIcon.visibility = View.VISIBLE

            }
            else {
                FCApp.imageHelper.loadRedirectedImage(activity.attachment?.thumbnailUrl, holder?.imageView!!, true, true, -1, true)
                // The stored fileUrl is first expanded with URLHelper.constructUrlFromBaseUrl, and
                // the resulting full URL is what gets tested.
                if (URLHelper.isVideoUrl(URLHelper.constructUrlFromBaseUrl(activity.attachment?.fileUrl)))
                    holder.videoIcon.visibility = View.VISIBLE
            }

            holder.imageView.setOnClickListener {
                // The single attachment is wrapped in a one-element list and serialized with Gson,
                // so the gallery receives the same JSON shape it would get for several
                // attachments.
                val attachments = arrayListOf(activity.attachment)

                val i = Intent(mView.getActivity(), GalleryActivity::class.java)
                val attachmentString = GsonBuilder().create().toJson(attachments)
                i.putExtra("attachments", attachmentString)
                i.putExtra("galleryType", GalleryType.My_Activity.toString())
                if (activity.contentId != null) {
                    i.putExtra("contentId", activity.contentId.toString())
                }
                // Commenting is enabled under the same condition that adds the contentId extra, so
                // the gallery never gets commenting without an id.
                val isCommentingEnabled = activity.contentId != null
                i.putExtra("isCommentingEnabled", isCommentingEnabled)
                mView.getActivity().startActivity(i)
            }
        }
    }

    fun goToActivity(notification: NotificationBean) {
        // A non-null contentId opens ActivityDetailActivity with that id. Otherwise
        // MemberForumActivity opens, and contentModuleId is passed under the same "contentId" key.
        val intent = Intent(mView.getActivity(), if (notification.contentId != null) ActivityDetailActivity::class.java else MemberForumActivity::class.java)
        intent.putExtra("contentId", if (notification.contentId != null) notification.contentId.toString() else notification.contentModuleId.toString())
        mView.getActivity().startActivity(intent)
    }

    /**
     * Each id is added as a string extra only when it is non-null, so the comments screen gets
     * just the keys that are known; only a positive parent id marks a reply.
     */
    fun goToContentComments(commentParentId: Int?, commentId: Int?, contentId: Int?) {
        val intent = Intent(mView.getActivity(), OldCommentsActivity::class.java)
        if (commentParentId != null && commentParentId > 0) {
            intent.putExtra("parentCommentId", commentParentId.toString())
        }
        if (commentId != null) {
            intent.putExtra("commentId", commentId.toString())
        }
        if (contentId != null) {
            intent.putExtra("contentId", contentId.toString())
        }
        mView.getActivity().startActivity(intent)
    }

}
