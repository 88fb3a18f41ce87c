package com.cyvotor.android.api.model

/**
 * One page of comments; totalCommentsCount counts all of them.
 */
class CommentsListBean {
    var comments: ArrayList<Comment>? = null
    var totalCommentsCount: Int = 0
}
