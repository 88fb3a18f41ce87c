package com.cyvotor.android.events

import com.cyvotor.android.api.model.Comment

/**
 * Dispatched when the user starts a reply to a comment, so the UI
 * can display that the user is in reply comment mode.
 * @param userName name of the author of the [parentComment] being replied to.
 */
class ReplyToUserCommentStartedEvent(userName: String, parentComment: Comment) {

    /**
     * Both are set from the constructor parameters, stay reassignable and never accept null.
     */
    var userName: String = userName
    var parentComment: Comment = parentComment
}
