/*
 * Defers posting a reply to a parent comment until invoked, sending the content id, parent comment
 * id, message, title, description and privacy flag.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CommentPost
import java.io.File
import okhttp3.RequestBody
import rx.Observable

internal class ReplyCommentRequest(private val contentIdBody: RequestBody,
                                   private val parentCommentIdBody: RequestBody,
                                   private val messageBody: RequestBody,
                                   private val titleBody: RequestBody,
                                   private val descriptionBody: RequestBody,
                                   private val isPrivate: Boolean,
                                   private val files: ArrayList<File>) : () -> Observable<ApiResponse<CommentPost>> {
    override fun invoke(): Observable<ApiResponse<CommentPost>> {
        // The has-files argument is files.size > 0, so one or more files give true. A new empty
        // list is passed in place of the files, so the request carries no file parts, whatever
        // files holds.
        return QualeVioApi.endpoints.replyComment(contentIdBody,
                parentCommentIdBody,
                messageBody,
                titleBody,
                descriptionBody,
                isPrivate,
                files.size > 0,
                ArrayList())
    }
}
