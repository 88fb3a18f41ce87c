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

class PostActivityCommentResponseHandler(
        private val presenter: OldCommentsPresenter,
        private val comment: Ref.ObjectRef<Comment?>,
        private val nonVideoFiles: Ref.ObjectRef<ArrayList<File>>,
        private val files: Ref.ObjectRef<ArrayList<File>>

) : (ApiResponse<CommentPost>) -> Unit {

    override fun invoke(response: ApiResponse<CommentPost>) {
        comment.element = response.data?.comment
        var `files$` = Observable.empty<UploadApiResponse>()
        val index = Ref.IntRef()
        nonVideoFiles.element.asSequence().filter { !response.error }.map(UploadActivityFileFunction(comment, files, index))
                .forEach { `files$` = `files$`.concatWith(it) }
        `files$`.observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted {
                    Logger.i(presenter.TAG, String.format("Post comments Error Message: %s", response.error))
                    if (!response.error) {
                        val videoFiles = AttachmentsHelper.getVideoFiles(files.element)

                        if (videoFiles.isNotEmpty()) {
                            presenter.uploadVideosIfNeeded(comment.element!!.id.toString(), videoFiles, nonVideoFiles.element.size)
                        } else if (nonVideoFiles.element.isNotEmpty()) {
                            QualeVioApi.run(PostActivityContentCommentSupplier(comment))
                                    .subscribe(
                                            { PostCommentResponseHandler(presenter).invoke(it) },
                                            { error ->
                                                error.printStackTrace()
                                                presenter.mView.baseActivity.runOnUiThread {
                                                    presenter.onShowLoadingPostingComment(false)
                                                    presenter.mView.setEnableCommentsButton(true)
                                                }
                                            }
                                    )
                            BusProvider.post(UploadFileEvent(files.element.size, files.element.size - 1, 100))
                        }
                    } else {
                        presenter.onShowLoadingPostingComment(false)
                    }
                }
                .subscribe(
                        { IgnoreUploadResponse(it) },
                        {
                            Logger.i(presenter.TAG, "Last Error")
                            presenter.mView.baseActivity.runOnUiThread {
                                presenter.onShowLoadingPostingComment(false)
                                presenter.mView.setEnableCommentsButton(true)
                                val errorBody = RuntimeException()
                            }
                        }
                )

        val videoFiles = AttachmentsHelper.getVideoFiles(files.element)
        if (nonVideoFiles.element.isEmpty() && videoFiles.isEmpty()) {
            comment.element?.let { presenter.onPostComment(it, false) }
        }

    }
}
