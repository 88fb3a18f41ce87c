/*
 * Reacts to a finished video upload by logging its error flag, then fetching the comment again and
 * passing the result to ContentCommentHandler; fetch failures are only printed.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.helper.Logger

internal class FinalizeVideoUploadHandler(private val presenter: CommentsPresenter, private val commentId: String)
    : Function1<ApiResponse<*>, Unit> {
    override fun invoke(response: ApiResponse<*>) {
        Logger.i(presenter.TAG, "Finalized: ${response.error}")

        QualeVioApi.run(ContentCommentRequest(commentId))
                .subscribe(ContentCommentHandler(presenter),
                        { it.printStackTrace() })
    }
}
