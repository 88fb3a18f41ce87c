package com.cyvotor.android.helper

import com.cyvotor.android.api.model.Comment

/**
 * Helper class for sorting comments by date
 */
class SortCommentsByDate : Comparator<Comment> {
    /**
     * Newest first by negating postDate order; a null comment or date throws.
     */
    override fun compare(commentA: Comment?, commentB: Comment?): Int {
        val oldestFirst = commentA?.postDate?.compareTo(commentB?.postDate!!)
        return -1 * oldestFirst!!
    }
}
