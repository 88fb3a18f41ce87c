/*
 * Defers posting a comment on an attachment until invoked, sending the activity and attachment
 * ids, message, title and description as prepared request bodies.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentPost
import okhttp3.MultipartBody
import okhttp3.RequestBody
import rx.Observable

internal class PostAttachmentCommentRequest(private val activityIdBody: RequestBody,
                                            private val attachmentIdBody: RequestBody,
                                            private val messageBody: RequestBody,
                                            private val titleBody: RequestBody,
                                            private val descriptionBody: RequestBody,
                                            private val files: ArrayList<MultipartBody.Part>) : () -> Observable<ApiResponse<CommentPost>> {
    override fun invoke(): Observable<ApiResponse<CommentPost>> {
        // Unlike the activity and reply requests, the parts in files are sent with the post. The
        // has-files flag comes from that same list, so an empty list sends false and no parts.
        return QualeVioApi.endpoints.postAttachmentComment(activityIdBody,
                attachmentIdBody,
                messageBody, titleBody,
                descriptionBody,
                files.size > 0,
                files)
    }
}
