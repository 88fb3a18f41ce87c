package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.CommentWrapper
import com.cyvotor.android.helper.Logger

/**
 * Notifies the view which comment we posted
 * */
internal class ContentCommentHandler(private val presenter: CommentsPresenter): Function1<ApiResponse<CommentWrapper>, Unit> {
    override fun invoke(response: ApiResponse<CommentWrapper>) {
        // The double-bang throws NullPointerException when the response has no data or no comment.
        presenter.onPostComment(response.data?.comment!!, false)
        Logger.i(presenter.TAG, "Get content comment")
    }
}
