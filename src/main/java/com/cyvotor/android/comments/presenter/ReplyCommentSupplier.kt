/*
 * Builds the reply request as a supplier; the parent comment id is fixed at construction, while
 * the other bodies, the privacy flag and the file list come from shared references read at call
 * time.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentPost
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.RequestBody
import rx.Observable

class ReplyCommentSupplier(
        private val contentIdBody: Ref.ObjectRef<RequestBody>,
        private val parentCommentIdBody: RequestBody,
        private val messageBody: Ref.ObjectRef<RequestBody>,
        private val titleBody: Ref.ObjectRef<RequestBody>,
        private val descriptionBody: Ref.ObjectRef<RequestBody>,
        private val isPrivate: Ref.BooleanRef,
        private val files: Ref.ObjectRef<ArrayList<File>>
) : () -> Observable<ApiResponse<CommentPost>> {

    override fun invoke(): Observable<ApiResponse<CommentPost>> {
        // Files are not sent here: the last argument is always an empty list, and the boolean
        // before it only records whether any file is attached, e.g. one file gives true.
        return QualeVioApi.endpoints.replyComment(
                contentIdBody.element,
                parentCommentIdBody,
                messageBody.element,
                titleBody.element,
                descriptionBody.element,
                isPrivate.element,
                files.element.size > 0,
                ArrayList())
    }
}
