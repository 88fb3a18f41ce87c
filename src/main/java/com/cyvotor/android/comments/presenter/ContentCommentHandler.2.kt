package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentWrapper
import com.cyvotor.android.helper.Logger

/**
 * Notifies the view which comment we posted
 * */
internal class ContentCommentHandler(private val presenter: OldCommentsPresenter) : (ApiResponse<CommentWrapper>) -> Unit {
    override fun invoke(response: ApiResponse<CommentWrapper>) {
        // Throws if the response has no comment; unlike the reply handler, commenting mode is left
        // unchanged.
        val comment = response.data?.comment!!
        presenter.onPostComment(comment, false)
        Logger.i(presenter.TAG, "Get content comment")
    }
}
