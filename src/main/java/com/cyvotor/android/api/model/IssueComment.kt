package com.cyvotor.android.api.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Serializable, so field values are written along with the comment.
 */
class IssueComment: Serializable {
    /**
     * The id of the comment
     */
    var id: Int = 0

    var message: String? = null

    /**
     * The date the comment was posted
     */
    var createdDate: Long = 0
    /**
     * issueId is not carried over by toComment.
     */
    var issueId: Int = 0

    /**
     * Boolean indicating if the comment is allowed to be edited
     */
    var editable: Boolean? = null

    /**
     * The author
     */
    var user: Author? = null

    /**
     * Attached files
     */
    var attachedFilesMapList: List<IssueAttachment>? = null
}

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
