@file:JvmName("IssueCommentKt")

package com.cyvotor.android.api.model

import java.util.ArrayList

/**
 * issueId, editable and user are not copied to the Comment.
 */
fun IssueComment.toComment(): Comment {
    val comment = Comment()
    comment.message = message
    comment.postDate = createdDate
    // A null attachment list gives an empty list, so attachments is never null afterwards; two
    // attachments give a new two-item list.
    comment.attachments = ArrayList(attachedFilesMapList?.mapNotNull { it.toAttachment() } ?: emptyList())
    comment.id = id
    return comment
}
