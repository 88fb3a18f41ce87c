package com.cyvotor.android.events

/**
 * @param id identifier of the deleted comment.
 */
class DeletedCommentEvent(val id: String?, val loading: Boolean = false)
