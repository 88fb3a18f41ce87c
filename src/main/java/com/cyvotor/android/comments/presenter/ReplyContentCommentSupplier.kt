/*
 * Loads a single comment through the shared reference at call time; a null reference sends the
 * string "null" as the id, because toString is applied to null.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.CommentWrapper
import kotlin.jvm.internal.Ref
import rx.Observable

class ReplyContentCommentSupplier(
        private val comment: Ref.ObjectRef<Comment?>
) : () -> Observable<ApiResponse<CommentWrapper>> {

    override fun invoke(): Observable<ApiResponse<CommentWrapper>> {
        return QualeVioApi.endpoints.getContentComment(comment.element?.id.toString())
    }
}
