package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentWrapper
import com.cyvotor.android.helper.Logger

class PostCommentResponseHandler(
        private val presenter: OldCommentsPresenter
) : (ApiResponse<CommentWrapper>) -> Unit {

    override fun invoke(response: ApiResponse<CommentWrapper>) {
        // Requires response.data.comment to be non-null, otherwise a NullPointerException is
        // thrown.
        presenter.onPostComment(response.data?.comment!!, false)
        Logger.i(presenter.TAG, "Get content comment")
    }
}
