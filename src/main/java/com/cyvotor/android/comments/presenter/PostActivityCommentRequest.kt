/*
 * Defers posting a comment on an activity until invoked, then sends the prepared multipart fields
 * and the privacy flag to the endpoint.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentPost
import java.io.File
import okhttp3.RequestBody
import rx.Observable

internal class PostActivityCommentRequest(private val contentIdBody: RequestBody,
                                          private val messageBody: RequestBody,
                                          private val titleBody: RequestBody,
                                          private val descriptionBody: RequestBody,
                                          private val isPrivate: Boolean,
                                          private val files: ArrayList<File>) : () -> Observable<ApiResponse<CommentPost>> {
    override fun invoke(): Observable<ApiResponse<CommentPost>> {
        // The has-files argument comes from files.size > 0: two files give true and none give
        // false. The file list itself is not sent, because a new empty list is passed as the last
        // argument, so this request carries no file parts.
        return QualeVioApi.endpoints
                .postComment(contentIdBody,
                        messageBody,
                        titleBody,
                        descriptionBody,
                        isPrivate,
                        files.size > 0,
                        ArrayList())
    }
}
