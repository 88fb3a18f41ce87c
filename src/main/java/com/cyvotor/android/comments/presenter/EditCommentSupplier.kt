/*
 * Supplies the edit-comment request lazily: invoke returns whatever Observable the shared
 * reference holds when called, not at construction.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentPost
import kotlin.jvm.internal.Ref
import rx.Observable

class EditCommentSupplier(
        private val obs: Ref.ObjectRef<Observable<ApiResponse<CommentPost>>>)
    : () -> Observable<ApiResponse<CommentPost>> {

    override fun invoke(): Observable<ApiResponse<CommentPost>> {
        return obs.element
    }
}
