/*
 * Wraps a single nullable issue comment.
 */
package com.cyvotor.android.api.model

class IssueCommentWrapper {
    var comment: IssueComment? = null
}
