/*
 * Envelope with a single comment field, shaped like CommentPost.
 */
package com.cyvotor.android.api.model

class CommentWrapper {
    var comment: Comment? = null
}
