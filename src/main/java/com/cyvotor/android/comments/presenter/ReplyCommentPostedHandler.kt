package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentWrapper
import com.cyvotor.android.helper.Logger

/**
 *
 * When the reply comment was fetched
 * send it to the view to be added to the reply holder and leave commenting mode
 * */
internal class ReplyCommentPostedHandler(private val presenter: OldCommentsPresenter) :
        (ApiResponse<CommentWrapper>) -> Unit {
    override fun invoke(response: ApiResponse<CommentWrapper>) {
        // Throws when the response carries no comment, so the view only ever receives a fetched
        // reply.
        val comment = response.data?.comment!!
        // The reply reaches the view before commenting mode is left.
        presenter.onPostComment(comment, false)
        presenter.toggleCommentingMode(false)
        Logger.i(presenter.TAG, "Get content comment")
    }
}
