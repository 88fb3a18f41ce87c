/*
 * Supplies a deferred fetch of one comment by its id: invoking it returns the endpoint's
 * observable, which QualeVioApi.run then takes as its request.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentWrapper

import rx.Observable

internal class ContentCommentRequest(private val commentId: String): Function0<Observable<ApiResponse<CommentWrapper>>> {
    override fun invoke(): Observable<ApiResponse<CommentWrapper>> =
            QualeVioApi.getEndpoints()
                    .getContentComment(commentId)
}
