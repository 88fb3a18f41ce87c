package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentWrapper

import rx.Observable

/**
 *
 * Get the content comment you posted
 * */
internal class ContentCommentRequest(private val commentId: String) : () -> Observable<ApiResponse<CommentWrapper>> {
    override fun invoke(): Observable<ApiResponse<CommentWrapper>> {
        // Kept as a function so the comment is fetched only when the request is run.
        return QualeVioApi.endpoints.getContentComment(commentId)
    }
}
