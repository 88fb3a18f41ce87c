/*
 * Returns the observable held in a shared holder when invoked, so a value stored there after
 * construction is the one returned.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentPost
import kotlin.jvm.internal.Ref
import rx.Observable

internal class EditCommentObservable(private val obs: Ref.ObjectRef<Observable<ApiResponse<CommentPost>>>) : () -> Observable<ApiResponse<CommentPost>> {
    override fun invoke(): Observable<ApiResponse<CommentPost>> {
        return obs.element
    }
}
