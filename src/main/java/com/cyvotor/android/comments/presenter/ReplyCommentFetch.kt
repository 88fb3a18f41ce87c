/*
 * Fetches a comment using the id in a shared holder, read when invoked rather than at
 * construction. A null comment turns the id into the string "null".
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.CommentWrapper
import kotlin.jvm.internal.Ref
import rx.Observable

internal class ReplyCommentFetch(private val comment: Ref.ObjectRef<Comment?>) : () -> Observable<ApiResponse<CommentWrapper>> {
    override fun invoke(): Observable<ApiResponse<CommentWrapper>> {
        return QualeVioApi.endpoints.getContentComment(comment.element?.id.toString())
    }
}
