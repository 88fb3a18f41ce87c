/*
 * Builds a fresh request loading one attachment's comments on each call, using the attachment id
 * fixed at construction; nothing is cached between calls.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentsListBean
import rx.Observable

class LoadAttachmentCommentsSupplier(
        private val attachmentId: String
) : () -> Observable<ApiResponse<CommentsListBean>> {

    override fun invoke(): Observable<ApiResponse<CommentsListBean>> {
        return QualeVioApi.endpoints.getContentAttachmentComments(attachmentId)
    }
}
