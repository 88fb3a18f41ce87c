/*
 * Builds the attachment-comment post as a supplier over shared references, reading the activity
 * and attachment ids, text bodies and prepared multipart parts only when invoked, so later
 * reassignments are honoured.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentPost
import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody
import okhttp3.RequestBody
import rx.Observable

class PostAttachmentCommentSupplier(
        private val activityIdBody: Ref.ObjectRef<RequestBody>,
        private val attachmentIdBody: Ref.ObjectRef<RequestBody>,
        private val messageBody: Ref.ObjectRef<RequestBody>,
        private val titleBody: Ref.ObjectRef<RequestBody>,
        private val descriptionBody: Ref.ObjectRef<RequestBody>,
        private val files: Ref.ObjectRef<ArrayList<MultipartBody.Part>>

) : () -> Observable<ApiResponse<CommentPost>> {

    override fun invoke(): Observable<ApiResponse<CommentPost>> {
        // Unlike the activity and reply posts, the file parts travel in this same request; the
        // boolean is true only when the part list is non-empty, so two parts give true and none
        // give false.
        return QualeVioApi.endpoints.postAttachmentComment(
                activityIdBody.element,
                attachmentIdBody.element,
                messageBody.element,
                titleBody.element,
                descriptionBody.element,
                files.element.size > 0,
                files.element)
    }
}
