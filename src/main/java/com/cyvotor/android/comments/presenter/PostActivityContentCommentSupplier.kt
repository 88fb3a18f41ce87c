/*
 * Fetches one comment by the id of the comment held in the shared reference at call time; if that
 * reference is null, toString turns the id into the text "null".
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.CommentWrapper
import kotlin.jvm.internal.Ref
import rx.Observable

class PostActivityContentCommentSupplier(
        private val comment: Ref.ObjectRef<Comment?>
) : () -> Observable<ApiResponse<CommentWrapper>> {

    override fun invoke(): Observable<ApiResponse<CommentWrapper>> {
        return QualeVioApi.endpoints.getContentComment(comment.element?.id.toString())
    }
}
