/*
 * Helpers for screens that show activity content. One wraps each Content in a module bean of its
 * own, and the other two build intents that open the comments screen or the gallery from the given
 * activity.
 */
package com.cyvotor.android.helper

import android.app.Activity
import android.content.Intent
import com.cyvotor.android.api.model.ActivityType
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.comments.OldCommentsActivity
import com.cyvotor.android.gallery.GalleryActivity

class ActivitiesHelper {
    companion object {
        /**
         * Null input gives null and empty input gives an empty list. Each Content becomes one
         * MOD-type bean that carries the content's id and holds only that content, so three
         * contents give three beans in the same order.
         */
        fun convertContentsToContentModules(contents: ArrayList<Content>?): ArrayList<ContentModulesBean>? {
            if (contents == null) return null

            val contentModules = ArrayList<ContentModulesBean>()
            for (content in contents) {
                val contentModulesBean = ContentModulesBean()
                contentModulesBean.type = ActivityType.MOD
                contentModulesBean.setId(content.id)
                contentModulesBean.contents.add(content)
                contentModules.add(contentModulesBean)
            }

            return contentModules
        }

        /**
         * Ids are sent as strings, not ints, so the receiving screen must read them with
         * getStringExtra; null ids are left out of the intent, and a parent id only when positive (a reply).
         */
        fun navigateToContentComments(activity: Activity, commentParentId: Int?, commentId: Int?, contentId: Int?) {
            val intent = Intent(activity, OldCommentsActivity::class.java)
            if (commentParentId != null && commentParentId > 0) {
                intent.putExtra("parentCommentId",  Integer.toString(commentParentId))
            }
            if (commentId != null) {
                intent.putExtra("commentId", Integer.toString(commentId))
            }
            if (contentId != null) {
                intent.putExtra("contentId", Integer.toString(contentId))
            }
            // The intent sets no flags, so the comments screen is pushed onto the caller's task.
            activity.startActivity(intent)
        }

        /**
         * The content id and attachment id are taken from the attachment, and position is passed
         * through as an Int extra.
         */
        fun launchGallery(activity: Activity, attachment: Attachment, position:Int) {
            val intent = Intent(activity, GalleryActivity::class.java)
            intent.putExtra("contentId", attachment.contentId)
            intent.putExtra("attachmentId", attachment.id)
            intent.putExtra("position", position)
            // The gallery type is always the literal "User_Activity", the same text as a constant
            // name in AttachmentDestination and CommentType, so this launch does not vary by
            // caller.
            intent.putExtra("galleryType", "User_Activity")
            activity.startActivity(intent)
        }
    }
}
