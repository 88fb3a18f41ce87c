/*
 * Drives the comment box on an issue screen. It posts or edits a comment through the API, uploads
 * the comment's attachments, then resets the form, updates the header count and logs analytics.
 * postComment sends the text first and then queues non-video files as multipart uploads that run
 * one after another. Video files go to uploadVideosIfNeeded, which prepares each upload, sends the
 * file, finalizes it and fetches the comment again. Each successful path ends in onPostComment.
 * State shared across calls is commentToEdit, which switches a post into an edit, and
 * commentsCounter, which feeds the header.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.os.Bundle
import android.widget.Toast
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.IssueComment
import com.cyvotor.android.api.model.PrepareVideoUpload
import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.api.model.toComment
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.events.CancelUploadEvent
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CommentType
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.issue_tracking.view.IssuesCommentsView
import com.cyvotor.android.library.R
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.io.File

/**
 * Posts, edits and deletes comments on issue tracking.
 *
 */
class IssuesCommentsPresenter(
    private val mView: IssuesCommentsView,
    private val mAttachmentPresenter: AttachmentsPresenter
) : BasePresenter(mView) {

    /**
     * Set in onCreateChild from the screen extras; it stays null only when no extras were passed.
     */
    private var projectId: Int? = null
    private var issueId: Int? = null
    /**
     * Raised by onPostComment for new comments only; edits leave it as is, and deleteComment does
     * not lower it.
     */
    var commentsCounter = 0
    val TAG = "IssuesCommentsPresenter"
    /**
     * When set, postComment sends its id so the server treats the post as an edit, and
     * onPostComment counts it as an edit; onPostComment and onBackPressed both reset it to null.
     */
    var commentToEdit: Comment? = null


    /**
     * Called when a post finishes: after the last upload completes when there are attachments, or
     * right after the server replies when there are none.
     */
    interface OnDonePostingListener {
        fun onDone()
    }


    /**
     * Switches the send area between busy and idle; only the busy state shows the long loading
     * toast.
     */
    internal fun onShowLoadingPostingComment(show: Boolean) {
        mView.setEnableCommentsButton(!show)
        mView.setShowSendProgressBar(show)
        mView.setShowSendButton(!show)

        if (show) {
            Toast.makeText(
                mView.baseActivity,
                mView.baseActivity.getString(R.string.loading_text),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onApiError(error: String) {}

    override fun onReadOnlyAccess() {}

    /**
     * Any count of 1 or more is formatted into the count string, so 3 yields that string with 3 in
     * it; zero or less shows the plain comments title.
     */
    private fun setCommentsCount(number: Int) {
        val text: String
        if (number == 1) {
            text = mView.baseActivity.getString(R.string.comments_count_text_plural)
            mView.setCommentsHeaderTitle(String.format(text, number))
        } else if (number > 1) {
            text = mView.baseActivity.getString(R.string.comments_count_text_plural)
            mView.setCommentsHeaderTitle(String.format(text, number))
        } else {
            mView.setCommentsHeaderTitle(mView.baseActivity.getString(R.string.comments))
        }
    }

    /**
     * Both outcomes hide the loading state on the UI thread, but only success calls
     * onCommentPosted so the view can reload.
     */
    fun deleteComment(id: Int?) {
        onShowLoadingPostingComment(true)
        val observable = QualeVioApi.run { QualeVioApi.endpoints.deleteIssueComment(id) }
        observable.subscribe({ _ -> mView.baseActivity.runOnUiThread { onShowLoadingPostingComment(false) }
            mView.onCommentPosted() }, {
            it.printStackTrace()
            mView.baseActivity.runOnUiThread { onShowLoadingPostingComment(false) }
        })
    }

    /**
     * Posts a comment. Depending on the condition:
     * â€¢ for no attachments executes one call
     *        for simple post is [QualeVioApi.endpoints.postIssueComment]
     * @param message is the text you want to post in the comment.
     */
    fun postComment(message: String, listener: IssuesCommentsPresenter.OnDonePostingListener? = null) {
        // Announced on the bus before anything else, ahead of the new upload run.
        BusProvider.post(CancelUploadEvent(false))

        KeyboardHelper.hideSoftKeyboard(mView.baseActivity)

        mView.setEnableCommentsButton(false)
        onShowLoadingPostingComment(true)

        // Copies the presenter's list, so later changes to the picker's attachments do not alter
        // the files, counts or indexes used by this post.
        val attachments = ArrayList(mAttachmentPresenter.attachments)
        // These go up as direct multipart uploads here, while video files take the
        // prepare/finalize path in uploadVideosIfNeeded.
        val nonVideoFiles = AttachmentsHelper.getNonVideoFiles(attachments)

        val comment = IssueComment().apply {
            this@IssuesCommentsPresenter.issueId?.let {
                this.issueId = it
            }
            this.message = message
        }

        Logger.i(TAG, String.format("Message: %s", message))

        // Takes the edit id (null for a new comment), the issue id, the text and whether any
        // attachment follows.
        val postIssueComment = QualeVioApi.run {
            QualeVioApi.endpoints.postIssueComment(
                commentToEdit?.id,
                issueId,
                message,
                attachments.size > 0
            )
        }
        postIssueComment.subscribe({ response ->
            MyPreferences.incrementCommentsPosted()

            val postedComment = response.data?.comment

            // Starts empty and has each file request concatenated on, so non-video files upload
            // one at a time, in list order.
            var uploads: Observable<UploadApiResponse> = Observable.empty()
            // Grows by one per file, so with 3 attachments the files report indexes 0, 1 and 2 out
            // of a total of 3.
            var fileIndex = 0

            nonVideoFiles.asSequence().map { file ->
                val commentIdBody = RequestBodyHelper.constructResponseBodyParameter(postedComment?.id.toString())
                // Ties each upload to the posted comment's id under this object type.
                val objectTypeBody = RequestBodyHelper.constructResponseBodyParameter("IssueCommentAttachment")

                val filePart = AttachmentsHelper.convertFileToMultiPartWithFileIndex(
                    attachments.size,
                    fileIndex++,
                    file,
                    "file"
                )
                return@map QualeVioApi.endpoints.uploadFile(objectTypeBody, commentIdBody, filePart)
            }.forEach { uploadFileRequest ->
                uploads = uploads.concatWith(uploadFileRequest)
            }

            // Runs on the main thread once every non-video upload is done. With videos it hands
            // over to the video chain; with only non-video files it finishes the post and reports
            // the last index at 100 percent. With no attachments at all, neither branch runs.
            uploads.observeOn(AndroidSchedulers.mainThread()).doOnCompleted {
                Logger.i(TAG, String.format("Post comments Error Message: %s", response.error))
                    if (!response.error) {
                        val videoFiles = AttachmentsHelper.getVideoFiles(attachments)
                        if (videoFiles.isNotEmpty()) {
                            // Passing nonVideoFiles.size as the offset continues the progress
                            // count. With 2 non-video files and 1 video, the video reports index
                            // 2 of 3.
                            uploadVideosIfNeeded(postedComment?.id.toString(), videoFiles, nonVideoFiles.size)
                        } else if (nonVideoFiles.isNotEmpty()) {

                            onPostComment(postedComment!!.toComment(), false)

                            BusProvider.post(UploadFileEvent(
                                attachments.size, attachments.size - 1, 100)
                            )
                        }
                    } else {
                        onShowLoadingPostingComment(false)
                    }
            }.subscribe({
                // This is onNext, so it fires once per uploaded non-video file; completion is
                // reported once below.
            }, {
                // Any failed upload stops the rest of the concatenated chain and puts the send
                // controls back to idle.
                Logger.i(TAG, "Last Error")
                mView.baseActivity.runOnUiThread {
                    onShowLoadingPostingComment(false)
                    mView.setEnableCommentsButton(true)
                }
            }, {
                // Runs once when the chain completes, including an empty chain. The no-attachment
                // case reports its own completion below.
                if (attachments.isNotEmpty()) {
                    listener?.onDone()
                }
            })

            // Runs right after the upload chain is subscribed; the no-attachment case is handled
            // here with a local Comment that holds only the text.
            val videoFiles = AttachmentsHelper.getVideoFiles(attachments)

            if (nonVideoFiles.isEmpty() && videoFiles.isEmpty() && !response.error) {
                onPostComment(Comment().apply {
                    this.message = message
                }, false)
                listener?.onDone()
            }
        }, {
            it.printStackTrace()
            mView.baseActivity.runOnUiThread {
                onShowLoadingPostingComment(false)
                mView.setEnableCommentsButton(true)
            }
        })
    }

    /**
     * Uploads all selected videos in order and reports the progress after each finished upload.
     */

    internal fun uploadVideosIfNeeded(commentId: String, files: List<File>, offsetCounter: Int) {
        // Shared across callbacks: the prepare requests are concatenated, so their replies arrive
        // in file order, and index always points at files[index] for the current reply.
        var index = 0
        var observable: Observable<PrepareVideoUpload> = Observable.empty()
        files.asSequence().map { file ->
            return@map QualeVioApi.endpoints.prepareVideoUpload(
                "IssueCommentAttachment",
                commentId,
                file.name,
                file.length()
            )
        }.forEach { prepareVideoUploadRequest ->
            observable = observable.concatWith(prepareVideoUploadRequest)
        }

        // For each prepared upload, the file goes up through a synchronous execute() on the
        // request built from the prepare reply. Finalize is then told whether that upload
        // succeeded.
        observable.subscribe({ upload ->
            Logger.i(TAG, String.format("error: %s", upload.error))

            val fileMultipartBody = AttachmentsHelper.convertFileToMultiPartWithFileIndex(
                files.size + offsetCounter,
                index + offsetCounter,
                files[index],
                "file"
            )

            val isSuccessful = RequestBodyHelper.getAwsUploadRequest(upload, fileMultipartBody).execute().isSuccessful
            Logger.i(TAG, String.format("isSuccessful %s", isSuccessful))

            // Read before index is raised below, so it matches the video whose upload just ran.
            val isLastFile = index == files.size - 1
            QualeVioApi.run {
                // With 2 non-video files and 2 videos, the videos report indexes 2 and 3 out of a
                // total of 4.
                BusProvider.post(UploadFileEvent(files.size + offsetCounter, index + offsetCounter, 100))
                index++
                QualeVioApi.endpoints.finalizeVideoUpload(upload.uploadedFile?.id.toString(), isSuccessful)
            }.subscribe({ response ->
                Logger.i(TAG, String.format("Finalized: %s", response.error))

                // The comment is fetched again after each video is finalized; onPostComment is
                // called only for the last video.
                QualeVioApi.run {
                    QualeVioApi.endpoints.getContentComment(commentId)
                }.subscribe({ commentResponse ->
                    if (isLastFile) {
                        // The server copy of the comment, with its attachments, is what gets
                        // shown; the !! throws inside this callback if the reply has no comment.
                        onPostComment(commentResponse.data?.comment!!, false)
                    }
                    Logger.i(TAG, "Get content comment")
                }, {
                    it.printStackTrace()
                    mView.baseActivity.runOnUiThread {
                        onShowLoadingPostingComment(false)
                        mView.setEnableCommentsButton(true)
                    }
                })

            }, {
                it.printStackTrace()
                mView.baseActivity.runOnUiThread {
                    onShowLoadingPostingComment(false)
                    mView.setEnableCommentsButton(true)
                }
            })
        }, {
            Logger.i(TAG, "Last Error")
            mView.baseActivity.runOnUiThread {
                onShowLoadingPostingComment(false)
                mView.setEnableCommentsButton(true)
            }
        })
    }

    internal fun onPostComment(comment: Comment, isEditing: Boolean) {
        // Treated as an edit if commentToEdit was set or the caller says so; commentToEdit is
        // cleared right away, so the next post starts as a new comment.
        val isEdit: Boolean = commentToEdit != null || isEditing
        commentToEdit = null

        if (!isEdit) {
            commentsCounter++
        }

        onShowLoadingPostingComment(false)

        setCommentsCount(commentsCounter)

        // Clears the text and attachments and hides the empty view, since at least one comment now
        // exists.
        mView.setCommentEditText(CommentsPresenter.EMPTY_TEXT)
        mView.removeAttachments()
        mView.setShowEmptyView(false)
        mView.onCommentPosted()
        mView.setEnableCommentsButton(true)

        if (!isEdit) {
            setCommentsCount(commentsCounter)
        } else {
            // Edits log an edited-comment event here, and every call, edit or not, then logs the
            // posted-comment event below.
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.EDITED_COMMENT).withProperties(EventProperty.getPostedCommentProperties(CommentType.IssueTracking, comment)))
        }

        FCApp.analyticsManager?.logEvent(EventDetails(EventName.POSTED_COMMENT).withProperties(EventProperty.getPostedCommentProperties(CommentType.IssueTracking, comment)))
    }

    fun onBackPressed() {
        commentToEdit = null
    }

    override fun onCreateChild(extras: Bundle?) {
        // Bundle.getInt returns 0 for a missing key, so the ids are null only when extras itself
        // is null.
        issueId = extras?.getInt("issueId")
        projectId = extras?.getInt("projectId")
    }

    override fun getActionBarTitle() = ""

    /**
     * Posts without a listener, so nothing is notified when the post finishes.
     */
    fun onPostCommentClicked(message: String) = postComment(message)


}
