package com.cyvotor.android.api.model

import java.io.Serializable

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
