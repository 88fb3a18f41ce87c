/*
 * Wraps the post-comment call as a supplier over shared references, so each body, the privacy flag
 * and the file list are read only when invoked and values assigned after construction are the ones
 * sent.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentPost
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.RequestBody
import rx.Observable

class PostActivityCommentSupplier(
        private val contentIdBody: Ref.ObjectRef<RequestBody>,
        private val messageBody: Ref.ObjectRef<RequestBody>,
        private val titleBody: Ref.ObjectRef<RequestBody>,
        private val descriptionBody: Ref.ObjectRef<RequestBody>,
        private val isPrivate: Ref.BooleanRef,
        private val files: Ref.ObjectRef<ArrayList<File>>

) : () -> Observable<ApiResponse<CommentPost>> {

    override fun invoke(): Observable<ApiResponse<CommentPost>> {
        // The flag after isPrivate is true only when the file list is non-empty, while the last
        // argument is always an empty list: three files give true and still no parts here.
        return QualeVioApi.endpoints.postComment(
                contentIdBody.element,
                messageBody.element,
                titleBody.element,
                descriptionBody.element,
                isPrivate.element,
                files.element.size > 0,
                ArrayList())
    }
}
