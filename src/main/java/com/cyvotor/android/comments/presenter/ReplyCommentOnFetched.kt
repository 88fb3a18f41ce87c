/*
 * After a reply has been fetched again, shows it through the presenter and then leaves commenting
 * mode.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentWrapper
import com.cyvotor.android.helper.Logger

internal class ReplyCommentOnFetched(private val presenter: CommentsPresenter) : (ApiResponse<CommentWrapper>) -> Unit {
    override fun invoke(response: ApiResponse<CommentWrapper>) {
        // This assumes the response holds a comment. A null data or comment throws here, before
        // commenting mode is turned off.
        presenter.onPostComment(response.data?.comment!!, false)
        presenter.toggleCommentingMode(false)
        Logger.i(presenter.TAG, "Get content comment")
    }
}
