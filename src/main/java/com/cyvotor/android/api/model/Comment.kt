/*
 * Models a Serializable comment with its author, permission flags, attachments, like count and
 * nested sub-comments. Its message setter converts HTML to plain text unless htmlEnabled says
 * otherwise, so htmlEnabled must be set before message.
 */
package com.cyvotor.android.api.model

import android.text.Html

import java.io.Serializable
import java.util.ArrayList

class Comment(var htmlEnabled: Boolean? = false) : Serializable {
    var id: Int? = 0
    var level = 0
    var parentId: Int? = 0
    var replyCount = 0

    var isDeletable = false
    var isEditable = false
    var isFlagged = false
    var isLikeable = false
    var isLiked = false

    var author: Author? = null
    var isArchived = false

    var postDate: Long = 0
    var isFlaggable = false
    var attachments: ArrayList<Attachment>? = null

    var totalAttachmentsCount = 0

    var isPrivateComment = false
    var hideProfilePhoto = false
    var subComments: ArrayList<Comment> = arrayListOf()
    var likeCount = 0
    var backgroundColor: String? = null
    var message: String? = null
        set(value) {
            // Only an explicit false converts, so "<b>Hi</b>" is stored as "Hi". True or null
            // keeps the markup, and a null message stays null.
            field = if (value != null && htmlEnabled == false)
                Html.fromHtml(value).toString() else value
        }
}
