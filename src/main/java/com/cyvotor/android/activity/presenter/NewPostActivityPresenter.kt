/*
 * Creates a user post in a module and then uploads its attachments before opening the new post's
 * detail screen. The save button in the action bar stays disabled until both title and description
 * are non-blank. Clicking it sends the post without files, uploads the non-video files one after
 * another against the returned content id, and then prepares, uploads and finalizes each video.
 * The server's copy of the post is kept in userContent, whose attachmentCount is set before
 * finishedPosting closes this screen, starts the detail screen and announces the new post on the
 * bus. Failed attachment uploads still end in finishedPosting, because the post itself already
 * exists by then.
 */
package com.cyvotor.android.activity.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.view.NewPostActivityView
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.PrepareVideoUpload
import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.api.model.UserContentModule
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.NewUserPostEvent
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.library.R
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class NewPostActivityPresenter(view: NewPostActivityView, attachmentsPresenter: AttachmentsPresenter) : BasePresenter(view) {

    var mView = view
    var mAttachmentPresenter = attachmentsPresenter
    /**
     * Starts as an empty Content and is replaced by the server's copy once the post request
     * succeeds; later steps read its id and set attachmentCount on it.
     */
    internal var userContent = Content()
    /**
     * onPostClicked does nothing while this is null, so every path into finishedPosting has it
     * set, which the moduleId!! there relies on.
     */
    private var moduleId: String? = null
    val TAG = "NewPostActivityPresenter"

    /**
     * Takes moduleId from the saved bundle and sets up the save button, which starts disabled at
     * half opacity until handleDescriptionOrTitleHasChange enables it.
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        moduleId = savedInstance?.getString("moduleId")

        val saveTitle = mView.baseActivity.getString(R.string.save)
        setRightActionBarTitle(saveTitle)
        mView.setShowLoading(false)

        setRightActionBarTitleOnClickListener {
            // Disabled at once so another tap can't send the post again while the request runs;
            // only a failed post request enables it again.
            setEnableRightActionBarButton(false)
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.please_wait), Toast.LENGTH_LONG).show()
            onPostClicked(postTitle = mView.getPostTitle(), postdescription = mView.getDescription())
        }
        setEnableRightActionBarButton(false)
        setRightActionBarAlpha(0.5f)
    }

    /**
     * Does nothing; the post and upload calls below handle their own errors in their subscribe
     * callbacks.
     */
    override fun onApiError(error: String) {

    }


    override fun onReadOnlyAccess() {
        Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.no_posting_only_read), Toast.LENGTH_LONG).show()
    }


    override fun getActionBarTitle(): String {
        return mView.baseActivity.getString(R.string.new_post)
    }

    /**
     * If moduleId is null, nothing is sent and the button stays disabled.
     */
    private fun onPostClicked(postTitle: String, postdescription: String) {
        mView.setShowLoading(false)
        if (moduleId != null) {
            Logger.i(TAG, String.format("onPostClicked: %s", postdescription))
            // Copied at click time; files.size counts video and non-video attachments together and
            // serves as the total for progress indexes and attachmentCount.
            val files = ArrayList(mAttachmentPresenter.attachments)
            val moduleIdBody = RequestBodyHelper.constructResponseBodyParameter(moduleId!!)
            val titleBody = RequestBodyHelper.constructResponseBodyParameter(postTitle)
            val descriptionBody = RequestBodyHelper.constructResponseBodyParameter(postdescription)
            val locationBody = RequestBodyHelper.constructResponseBodyParameter("na")
            val nonVideoFileMutableList = AttachmentsHelper.getNonVideoFiles(mAttachmentPresenter.attachments)
            // The post is sent with zero attachments and an empty file list; the files are
            // uploaded afterwards against the content id the server returns.
            val numberOfAttachmentsBody = RequestBodyHelper.constructResponseBodyParameter("0")
            var post: UserContentModule? = null
            KeyboardHelper.hideSoftKeyboard(mView.baseActivity)
            mView.setShowLoading(true)

            QualeVioApi.run {
                QualeVioApi.endpoints.postUserContent(modelId = moduleIdBody, contentTitle = titleBody, contentDescription = descriptionBody, widgetBlurb = locationBody, attachmentCount = numberOfAttachmentsBody, fileData = ArrayList())
            }
                    .subscribe(
                            { response ->
                                post = response.data
                                // Every later step needs this content id, so the response must
                                // carry userContent; the !! throws otherwise.
                                this.userContent = response.data?.userContent!!
                                var finishUploadObservable: Observable<UploadApiResponse> = Observable.empty()

                                // Index of each non-video file in the upload; with 3 attachments
                                // of which 2 are non-video, the parts get indexes 0 and 1 out of a
                                // total of 3.
                                var counter = 0
                                nonVideoFileMutableList.asSequence().map {
                                    val id = RequestBodyHelper.constructResponseBodyParameter((this.userContent).id.toString())
                                    val type = RequestBodyHelper.constructResponseBodyParameter("Content")
                                    val ready = AttachmentsHelper.convertFileToMultiPartWithFileIndex(files.size, counter, it, "file")
                                    counter++
                                    QualeVioApi.endpoints.uploadFile(
                                            fileClass = type,
                                            referenceId = id,
                                            file = ready
                                    )
                                }.forEach { finishUploadObservable = finishUploadObservable.concatWith(it) }
                                // concatWith subscribes to each upload only after the previous one
                                // completes, so the chain completes after the last; with no
                                // non-video files it stays empty and completes at once, handing
                                // straight over to the video step.
                                finishUploadObservable
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnCompleted {
                                            val videoFileMutableList = AttachmentsHelper.getVideoFiles(mAttachmentPresenter.attachments)
                                            // Videos are uploaded after all other files, with
                                            // totalFiles set to the non-video count so their
                                            // progress indexes continue where these stopped.
                                            if (videoFileMutableList.isNotEmpty()) {
                                                this.uploadVideosIfNeeded(response.data?.userContent?.id.toString(), files = videoFileMutableList, totalFiles = nonVideoFileMutableList.size)
                                            } else if (nonVideoFileMutableList.isNotEmpty()) {
                                                // Reports the last of all files as fully uploaded,
                                                // then waits one second on the main thread before
                                                // finishing.
                                                BusProvider.post(UploadFileEvent(totalFiles = files.size, index = files.size - 1, progress = 100))
                                                Handler().postDelayed({
                                                    mView.baseActivity.runOnUiThread({
                                                        this.userContent.attachmentCount = files.size
                                                        finishedPosting(this.userContent)
                                                    })
                                                }, 1000)
                                            }
                                            Logger.i(TAG, String.format("postUser: %s", response.data))
                                        }.subscribe(
                                            { resp ->
                                                Logger.i(TAG, "postUser subscrie")
                                            },
                                            { error ->
                                                mView.baseActivity.runOnUiThread({
                                                    // The post already exists, so a failed file upload
                                                    // still closes this screen and opens the detail
                                                    // page, counting all attachments.
                                                    userContent.attachmentCount = files.size
                                                    this.finishedPosting(userContent)
                                                    RuntimeException()
                                                })
                                            }
                                    )

                                // If neither list has files, no branch in doOnCompleted calls
                                // finishedPosting, so this check is the only path to the detail
                                // page.
                                val videoFileMutableList = AttachmentsHelper.getVideoFiles(mAttachmentPresenter.attachments)
                                //In case we don't have any files, we move straight to the detail page:
                                if (nonVideoFileMutableList.isEmpty() && videoFileMutableList.isEmpty()) {
                                    userContent.attachmentCount = files.size
                                    finishedPosting(this.userContent)
                                }
                            },
                            { error ->
                                mView.baseActivity.runOnUiThread({
                                    // If the post request itself failed, nothing was saved, so the
                                    // screen stays open and the button is enabled again.
                                    mView.setShowLoading(false)
                                    setEnableRightActionBarButton(true)
                                    setRightActionBarAlpha(1f)
                                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
                                })
                            }
                    )
        }
    }

    /**
     * Starts the detail screen for the new content before finishing this one with RESULT_OK, then
     * posts NewUserPostEvent with the module id and logs the posted event.
     */
    internal fun finishedPosting(userContent: Content) {
        val intent = Intent(mView.baseActivity, ActivityDetailActivity::class.java)
        intent.putExtra("contentId", userContent.id.toString())
        intent.putExtra("isModContent", false)
        intent.putExtra("isPostingAttachmentEnabled", userContent.attachToCommentsEnabled)
        intent.putExtra("privateCommentsEnabled", userContent.isPrivateCommentsAllowed)
        // Commenting is enabled only for content that is not archived.
        intent.putExtra("isCommentingEnabled", !userContent.isArchived)
        intent.putExtra("commentsCount", userContent.commentCount)
        mView.baseActivity.startActivity(intent)
        mView.setShowLoading(false)
        mView.baseActivity.setResult(Activity.RESULT_OK)
        mView.baseActivity.finish()
        BusProvider.post(NewUserPostEvent(moduleId!!, userContent))
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.POSTED_ISSUE))
    }

    /**
     * Each video goes through three calls: prepareVideoUpload, a direct upload built by
     * RequestBodyHelper.getAwsUploadRequest, and finalizeVideoUpload with whether that upload
     * succeeded. Preparations are concatenated, so their responses arrive in the order of files
     * and the i-th prepared response belongs to files[i].
     */
    internal fun uploadVideosIfNeeded(activityId: String, files: List<File>, totalFiles: Int) {
        val type = "Content"
        var preparedObservable: Observable<PrepareVideoUpload> = Observable.empty()
        files.asSequence().map {
            val size = it.length()
            QualeVioApi.endpoints.prepareVideoUpload(type, activityId, it.name, size)
        }.forEach { preparedObservable = preparedObservable.concatWith(it) }

        var i = 0
        // Counts finalize results, successes and errors alike; the screen closes once it reaches
        // files.size. Atomic so the count stays correct whichever threads the finalize callbacks
        // run on.
        val finalized = AtomicInteger(0)
        preparedObservable.subscribe(
                { prepared ->
                    Logger.i(TAG, String.format("error: %s", prepared.error))
                    // Videos follow the non-video files in the progress index: with 2 non-video
                    // and 3 video files the total is 5 and the videos get indexes 2, 3 and 4.
                    val part = AttachmentsHelper.convertFileToMultiPartWithFileIndex(totalFiles = files.size + totalFiles, index = i + totalFiles, file = files[i], fileName = "file")
                    // execute() runs the upload synchronously on the thread delivering this
                    // prepared response, so the next prepared response is not handled until it
                    // returns.
                    val isUploaded = RequestBodyHelper.getAwsUploadRequest(prepared, part).execute().isSuccessful
                    QualeVioApi.run {
                        BusProvider.post(UploadFileEvent(totalFiles = files.size + totalFiles, index = i + totalFiles, progress = 100))
                        // Advanced before the finalize call is subscribed, so the next prepared
                        // response picks the next file.
                        i++
                        QualeVioApi.endpoints.finalizeVideoUpload(prepared.uploadedFile?.id.toString(), isUploaded)
                    }.subscribe(
                            { finalizedResponse ->
                                Logger.i(TAG, String.format("Finalized: %s", finalizedResponse.error))
                                // Finishes after the last video's finalize result; attachmentCount
                                // then counts every attachment, video or not.
                                if (finalized.incrementAndGet() == files.size) {
                                    userContent.attachmentCount = files.size + totalFiles
                                    finishedPosting(userContent)
                                }
                            },
                            { error ->
                                error.printStackTrace()
                                if (finalized.incrementAndGet() == files.size) {
                                    mView.baseActivity.runOnUiThread({
                                        userContent.attachmentCount = files.size + totalFiles
                                        finishedPosting(userContent)
                                    })
                                }
                            }
                    )
                },
                { error ->
                    mView.baseActivity.runOnUiThread({
                        // When a preparation fails, only the non-video files are counted as
                        // attachments.
                        userContent.attachmentCount = totalFiles
                        this.finishedPosting(userContent)
                        RuntimeException()
                    })
                }
        )
    }


    //textChange stuff from view:
    fun handleDescriptionOrTitleHasChange() {
        val hasDescription: Boolean = !mView.getDescription().isNullOrBlank()
        // hasTitle already includes hasDescription, so the button is enabled only when both are
        // non-blank; a title of "A" with a blank description leaves it disabled at 0.5 alpha.
        val hasTitle: Boolean = hasDescription && !mView.getPostTitle().isNullOrBlank()
        setEnableRightActionBarButton(hasDescription && hasTitle)
        setRightActionBarAlpha(if(hasDescription && hasTitle) 1f else 0.5f)

    }

    /**
     * The text argument is unused; the check reads both fields from the view again.
     */
    fun onPostDescriptionChanged(text: String) {
        handleDescriptionOrTitleHasChange()
    }

    /**
     * Same as for the description: the new text is ignored and both fields are checked again.
     */
    fun onPostTitleChanged(text: String) {
        handleDescriptionOrTitleHasChange()
    }

}
