/*
 * Handles the server reply to a posted comment: it stores the comment and uploads the non-video
 * attachments one after another. When they finish, it hands video files to the presenter, fetches
 * the comment again, or just leaves commenting mode. On a response error, no upload starts and the
 * loading state is reset. With no attachments at all, the posted comment is shown directly.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.CommentPost
import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger

import java.io.File

import kotlin.jvm.internal.Ref

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

internal class ReplyCommentResponseHandler(private val comment: Ref.ObjectRef<Comment?>,
                                          private val nonVideoFiles: ArrayList<File>,
                                          private val files: ArrayList<File>,
                                          private val presenter: CommentsPresenter)
    : Function1<ApiResponse<CommentPost>, Unit> {
    override fun invoke(response: ApiResponse<CommentPost>) {
        // Shared through the ref so the upload mappers and ReplyContentCommentSupplier built below read the
        // posted comment. It is null when the response has no data.
        comment.element = response.data?.comment

        // Starts empty so that, with no files or an error, the chain completes at once and the
        // completion block below still runs.
        var replyResponseFileUploaderObservable: Observable<UploadApiResponse> = Observable.empty()
        // The same counter instance is passed to every ReplyCommentFileUpload mapper.
        val index = Ref.IntRef()

        // concatWith subscribes to each upload only after the previous one completes, so files go
        // up in list order.
        nonVideoFiles.asSequence()
                .filter { !response.error }
                .map(ReplyCommentFileUpload(comment, files, index))
                .forEach { replyResponseFileUploaderObservable = replyResponseFileUploaderObservable.concatWith(it) }

        // The completion block and both subscriber callbacks run on the Android main thread.
        replyResponseFileUploaderObservable
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted {
                    Logger.i(presenter.TAG, "Post comments Error Message: " + response.error)
                    if (!response.error) {
                        val videoFiles = AttachmentsHelper.getVideoFiles(files)
                        if (!videoFiles.isEmpty()) {
                            // videos are uploaded separately once the other attachments are done
                            presenter.uploadVideosIfNeeded(commentId = comment.element!!.id.toString(), files = videoFiles, totalFiles = nonVideoFiles.size)
                            presenter.toggleCommentingMode(false)
                        } else {
                            if (!nonVideoFiles.isEmpty()) {
                                QualeVioApi.run(ReplyContentCommentSupplier(comment))
                                        .subscribe(ReplyCommentOnFetched(presenter),
                                                {
                                                    it.printStackTrace()
                                                    presenter.mView.baseActivity.runOnUiThread {
                                                        presenter.onShowLoadingPostingComment(false)
                                                        presenter.toggleCommentingMode(false)
                                                    }
                                                })
                                // Posts the last progress step: with 3 files, the event gets 3 and
                                // 2.
                                BusProvider.post(UploadFileEvent(files.size, files.size - 1, 100))
                            } else presenter.toggleCommentingMode(false)
                        }
                    } else {
                        presenter.onShowLoadingPostingComment(false)
                        presenter.toggleCommentingMode(false)
                    }
                }
                .subscribe(ReplyCommentOnUploaded(presenter), {
                    Logger.i(presenter.TAG, "Last Error")
                    presenter.mView.baseActivity.runOnUiThread {
                        presenter.onShowLoadingPostingComment(false)
                        presenter.mView.setEnableCommentsButton(true)
                    }
                })
        // if there are no non video files and no video files, update comment
        val videoFiles = AttachmentsHelper.getVideoFiles(files)
        // Runs right after subscribing and does not wait for the upload chain; the comment is
        // shown only if the response carried one.
        if (nonVideoFiles.isEmpty() && videoFiles.isEmpty()) {
            comment.element?.let { presenter.onPostComment(it, false) }
            presenter.toggleCommentingMode(false)
        }
    }
}
