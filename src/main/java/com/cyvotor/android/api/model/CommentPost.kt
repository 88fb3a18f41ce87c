/*
 * Envelope with a single comment field, shaped like CommentWrapper.
 */
package com.cyvotor.android.api.model

class CommentPost {
    var comment: Comment? = null
}
