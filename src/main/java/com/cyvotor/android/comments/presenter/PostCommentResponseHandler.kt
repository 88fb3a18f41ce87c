package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentWrapper
import com.cyvotor.android.helper.Logger

class PostCommentResponseHandler(
        private val presenter: OldCommentsPresenter
) : (ApiResponse<CommentWrapper>) -> Unit {

    override fun invoke(response: ApiResponse<CommentWrapper>) {
        val comment = response.data?.comment
        if (comment != null) {
            presenter.onPostComment(comment, false)
        } else {
            // No comment to show: the posting progress is reset and the send button enabled again.
            presenter.onShowLoadingPostingComment(false)
        }
        Logger.i(presenter.TAG, "Get content comment")
    }
}
