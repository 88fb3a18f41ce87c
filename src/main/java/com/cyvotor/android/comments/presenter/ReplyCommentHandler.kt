/*
 * Runs after a reply comment is posted: it stores the returned comment, chains one upload per
 * non-video file, and then either hands the video files to the presenter, fetches the comment
 * again, or leaves commenting mode. The comment reference is filled here before the per-file
 * uploaders and the refetch read it. Completion and errors are handled on the main thread.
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

/**
 *
 * Upload the non video images for the reply comment
 * */
internal class ReplyCommentHandler(private val comment: Ref.ObjectRef<Comment?>, private val nonVideoFiles: Ref.ObjectRef<ArrayList<File>>,
                                   private val files: Ref.ObjectRef<ArrayList<File>>, private val presenter: OldCommentsPresenter) :
        (ApiResponse<CommentPost>) -> Unit {

    override fun invoke(response: ApiResponse<CommentPost>) {
        comment.element = response.data?.comment
        var uploadingFiles = Observable.empty<UploadApiResponse>()
        val index = Ref.IntRef()
        // The filter drops every file when the post failed, which leaves the empty stream.
        // concatWith runs the uploads one after another, all sharing the same index counter.
        uploadingFiles = nonVideoFiles.element.asSequence().filter { !response.error }.map(ReplyCommentFileUpload(comment, files.element, index))
                .fold(uploadingFiles) { acc, uploader ->
            acc.concatWith(uploader)
        }
        uploadingFiles.observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted {
                    Logger.i(presenter.TAG, "Post comments Error Message: ${response.error}")
                    if (!response.error) {
                        val videoFiles = AttachmentsHelper.getVideoFiles(files.element)
                        if (videoFiles.isNotEmpty()) {
                            // When there are videos, the presenter takes over, and it is passed
                            // the number of non-video files in the chain.
                            presenter.uploadVideosIfNeeded(comment.element!!.id.toString(), videoFiles, nonVideoFiles.element.size)
                        } else {
                            if (nonVideoFiles.element.isNotEmpty()) {
                                // With only images, the comment is fetched again and the result
                                // goes to ReplyCommentPostedHandler.
                                QualeVioApi.run(ReplyCommentFetch(comment))
                                        .subscribe(ReplyCommentPostedHandler(presenter), {
                                            it.printStackTrace()
                                            presenter.mView.baseActivity.runOnUiThread({
                                                presenter.onShowLoadingPostingComment(false)
                                                presenter.toggleCommentingMode(false)
                                            })
                                        })
                                // Reports the last file as done: with 3 files, this posts position
                                // 2 of 3 at 100.
                                BusProvider.post(UploadFileEvent(files.element.size, files.element.size - 1, 100))
                                // Returns early so that the fetch handlers leave commenting mode
                                // instead of this block.
                                return@doOnCompleted
                            }
                        }
                    } else {
                        // On a failed post, only the loading indicator is hidden here; commenting
                        // mode is still left on the next line.
                        presenter.onShowLoadingPostingComment(false)
                    }
                    presenter.toggleCommentingMode(false)
                }
                .subscribe(ReplyCommentUploadHandler(presenter),
                        { _ ->
                            Logger.i(presenter.TAG, "Last Error")
                            // An upload error hides the loading indicator and enables the comments
                            // button again, on the UI thread.
                            presenter.mView.baseActivity.runOnUiThread({
                                presenter.onShowLoadingPostingComment(false)
                                presenter.mView.setEnableCommentsButton(true)
                                RuntimeException()
                            })
                        })
        val videoFiles = AttachmentsHelper.getVideoFiles(files.element)
        // With no attachments there is nothing to upload, so the posted comment is sent to the
        // view here.
        if (nonVideoFiles.element.isEmpty() && videoFiles.isEmpty()) {
            comment.element?.let { presenter.onPostComment(it, false) }
            presenter.toggleCommentingMode(false)
        }
    }
}
