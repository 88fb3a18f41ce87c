/*
 * Defers fetching an attachment's comments until invoked; each invocation calls the endpoint again
 * with the same fixed attachment id.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentsListBean
import rx.Observable

internal class LoadAttachmentCommentsRequest(private val attachmentId: String) : () -> Observable<ApiResponse<CommentsListBean>> {
    override fun invoke(): Observable<ApiResponse<CommentsListBean>> {
        return QualeVioApi.endpoints.getContentAttachmentComments(attachmentId)
    }
}
