/*
 * Handles the response to a posted comment by storing the new comment in a shared holder and
 * uploading the non-video files one after another. Once every upload completes, it hands any
 * videos to the presenter or refetches the comment. If the post reported an error, it only hides
 * the loading state. The holder is written before the uploads are built, so their id parameter
 * comes from the new comment. A post with no files at all is shown right away, after the upload
 * chain is subscribed.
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
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RequestBodyHelper
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.RequestBody
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

internal class PostActivityCommentOnPosted(private val comment: Ref.ObjectRef<Comment?>,
                                           private val nonVideoFiles: ArrayList<File>,
                                           private val files: ArrayList<File>,
                                           private val presenter: CommentsPresenter) : (ApiResponse<CommentPost>) -> Unit {
    override fun invoke(response: ApiResponse<CommentPost>) {
        MyPreferences.incrementCommentsPosted()
        comment.element = response.data?.comment

        // The chain starts empty so each upload can be appended with concatWith, which runs
        // uploads strictly in sequence. With nothing appended, it completes at once.
        var uploads: Observable<UploadApiResponse> = Observable.empty<UploadApiResponse>()
        val index = Ref.IntRef()
        // The sequence is lazy, so the map body runs as forEach pulls each file, and the index is
        // incremented while observables are built, not when they run. For example, with 3 files of
        // which 2 are non-video, the parts get index 0 and 1, each with a total of 3. When the
        // post failed, the filter drops every file.
        nonVideoFiles.asSequence().filter { !response.error }.map { file ->
            val responseBodyParameter: RequestBody = RequestBodyHelper.constructResponseBodyParameter(comment.element?.id.toString())
            val typeBodyParameter = RequestBodyHelper.constructResponseBodyParameter("Comment")
            val requestFile = AttachmentsHelper.convertFileToMultiPartWithFileIndex(files.size, index.element,
                    file,
                    "file")
            ++index.element
            QualeVioApi.endpoints.uploadFile(typeBodyParameter, responseBodyParameter, requestFile)
        }.forEach { uploads = uploads.concatWith(it) }


        // Callbacks below run on the main thread. doOnCompleted runs only after every upload has
        // succeeded; any upload error skips it and goes to the error handler.
        uploads.observeOn(AndroidSchedulers.mainThread()).doOnCompleted {
            // Reached only when no upload failed, including when there were no uploads.
            Logger.i(presenter.TAG, String.format("Post comments Error Message: %s", response.error))

            if (!response.error) {
                val videoFiles = AttachmentsHelper.getVideoFiles(files)

                if (videoFiles.isNotEmpty()) {
                    // Videos are passed to the presenter together with the number of non-video
                    // files that have already been uploaded.
                    presenter.uploadVideosIfNeeded(comment.element!!.id.toString(), videoFiles,
                            nonVideoFiles.size)
                } else if (nonVideoFiles.isNotEmpty()) {
                    // With only non-video files, the comment is fetched again after its uploads so
                    // the presenter gets the saved version. A fetch error resets the posting UI on
                    // the main thread.
                    QualeVioApi.run { QualeVioApi.endpoints.getContentComment(comment.element?.id.toString()) }
                            .subscribe(
                                    { response -> presenter.onPostComment(response.data?.comment!!, false)
                                        Logger.i(presenter.TAG, "Get content comment") },
                                    { it -> it.printStackTrace()
                                        presenter.mView.baseActivity.runOnUiThread {
                                            presenter.onShowLoadingPostingComment(false)
                                            presenter.mView.setEnableCommentsButton(true)
                                        } })
                    // The event carries the total file count, the last index and 100. With 2
                    // files, for example, that is (2, 1, 100).
                    BusProvider.post(
                        UploadFileEvent(
                            files.size, files.size - 1,
                            100
                        )
                    )
                }
            } else {
                presenter.onShowLoadingPostingComment(false)
            }
        }.subscribe(
                { },
                {
                    // Any failed upload skips doOnCompleted and lands here, which re-enables the
                    // comment button and hides the loading state.
                    Logger.i(presenter.TAG, "Last Error")
                    presenter.mView.baseActivity.runOnUiThread {
                        presenter.onShowLoadingPostingComment(false)
                        presenter.mView.setEnableCommentsButton(true)
                    }
                })

        // This runs right after subscribing, not after the uploads finish. It shows the comment
        // only when there are neither non-video nor video files.
        val videoFiles = AttachmentsHelper.getVideoFiles(files)
        if (!nonVideoFiles.isNotEmpty() && !videoFiles.isNotEmpty()) {
            comment.element?.let { presenter.onPostComment(it, false) }
        }
    }
}
