/*
 * After a video finalization responds, logs its error flag and requests the comment by id. The
 * result goes to PostCommentResponseHandler, and request errors only print a stack trace.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.helper.Logger

/**
 * Once all the file video were finalized this is called
 * */
internal class VideoFinalizedHandler(private val presenter: OldCommentsPresenter, private val commentId: String) : (ApiResponse<*>) -> Unit {
    override fun invoke(response: ApiResponse<*>) {
        Logger.i(presenter.TAG, "Finalized: ${response.error}")
        QualeVioApi.run(ContentCommentRequest(commentId))
                .subscribe(PostCommentResponseHandler(presenter), { it.printStackTrace() })
    }
}
