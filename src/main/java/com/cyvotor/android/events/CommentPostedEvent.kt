package com.cyvotor.android.events

/**
 * @param id identifier of the activity the comment was posted on.
 * @param comments number of comments after posting.
 * @param attachmentId the attachment commented on, or null for the activity itself.
 */
class CommentPostedEvent(val id: String?, val comments: Int, val attachmentId: String? = null)
