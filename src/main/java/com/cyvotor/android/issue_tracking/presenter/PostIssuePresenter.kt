/*
 * Drives a screen that creates a new issue or edits an existing one, then uploads its attachments
 * and closes the screen. The launch Bundle supplies the project, the per-project field rules and,
 * when editing, the issue as JSON; issue types and priority scores are fetched from the API to
 * fill the view. The submit button is disabled on each tap and re-enabled on every validation or
 * request failure, so only one post runs at a time. After a successful post, non-video files
 * upload one after another, then each video is prepared, uploaded and finalized, and the activity
 * finishes with RESULT_OK.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Issue
import com.cyvotor.android.api.model.IssueDetailsWrapper
import com.cyvotor.android.api.model.IssuePriorityScoreTypes
import com.cyvotor.android.api.model.IssueTypeWrapper
import com.cyvotor.android.api.model.PrepareVideoUpload
import com.cyvotor.android.api.model.ProjectModel
import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.attachments.AttachmentsConfig
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.issue_tracking.view.PostIssueView
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder
import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Presenter for PostIssueView.
 */
class PostIssuePresenter(val mView: PostIssueView) : BasePresenter(mView) {

    val TAG = PostIssuePresenter::class.java.simpleName
    /**
     * Stays null without a Bundle; with a Bundle that lacks "projectId", getInt yields 0, so issue
     * types are still requested.
     */
    var projectId: Int? = null
    var isEditing: Boolean? = false
    var issueToEdit: Issue? = null
    /**
     * Holds "OPTIONAL", "REQUIRED" or "HIDE_FIELD"; set from the project's issue fields, and null
     * if those fields are given but none mentions "URL", which the view treats like OPTIONAL.
     */
    var urlFieldType: String? = "OPTIONAL"
    var priorityScoreFieldType: String? = "OPTIONAL"
    /**
     * Kept so postIssue can map the selected label back to its id; stays null if the API returns
     * no types.
     */
    var issuePriorityScoreTypes: List<IssuePriorityScoreTypes>? = null
    /**
     * Parsed from the "issueFields" JSON extra; only its URL and "Priority Score" entries are
     * read, the first matching text for each.
     */
    var issueFields: List<ProjectModel.IssueField>? = null

    override fun onCreateChild(savedInstance: Bundle?) {
        projectId = savedInstance?.getInt("projectId")
        isEditing = savedInstance?.getBoolean("edit", false)
        val issue = savedInstance?.getString("issue")
        if (savedInstance != null) {
            val issueFieldsString = savedInstance.getString("issueFields")
            if (issueFieldsString != null) {
                issueFields = JsonHelper.fromJson(issueFieldsString, Array<ProjectModel.IssueField>::class.java).toList()
                // Matching is a substring search on the field text, so any field whose text
                // contains "URL" counts.
                urlFieldType = issueFields?.firstOrNull { it.text?.contains("URL") == true }?.requiredType
                priorityScoreFieldType = issueFields?.firstOrNull { it.text?.contains("Priority Score") == true }?.requiredType
            }
        }
        setEnableRightActionBarButton(true)
        setRightActionBarTitleOnClickListener { }
        setRightActionBarTitle(mView.baseActivity.getString(R.string.submit))
        projectId?.let {
            loadIssuesTypes(it)
        }
        // Disabling the button before posting blocks double submission; validateSubmission and the
        // request callbacks turn it back on when the post does not go through.
        setRightActionBarTitleOnClickListener {
            setEnableRightActionBarButton(false)
            postIssue()
        }
        if (issue != null) {
            Log.i("ISSUE TO EDIT", issue)
            val gson = GsonBuilder().create()
            // Read later by the issue-type and priority callbacks to fill the form, and by
            // getActionBarTitle and validateSubmission to tell edit mode from create mode.
            issueToEdit = gson.fromJson(issue, Issue::class.java)
        }
        loadPriorityScoreTypes()
        mView.setShowURLEditText(true)
        // A REQUIRED field only gains a trailing "*" in its hint; the actual enforcement happens
        // in validateSubmission.
        when {
            urlFieldType == "HIDE_FIELD" -> {
                mView.setShowURLEditText(false)
            }
            urlFieldType == "REQUIRED" -> {
                mView.getURLEditText().hint = mView.baseActivity.getString(R.string.submit_issue_url) + "*"
            }
            else -> {
                mView.setShowURLEditText(true)
            }
        }
        when {
            priorityScoreFieldType == "HIDE_FIELD" -> {
                mView.setShowPriorityScore(false)
            }
            priorityScoreFieldType == "REQUIRED" -> {
                mView.setPriorityScoreLabel(mView.baseActivity.getString(R.string.submit_issue_priority_score) + "*")
            }
            else -> {
                mView.setShowPriorityScore(true)
            }
        }
    }

    /**
     * Edit mode is decided by issueToEdit, not by the "edit" flag stored in isEditing.
     */
    override fun getActionBarTitle(): String {
        if (issueToEdit == null)
            return mView.baseActivity.getString(R.string.submit_issue_title)
        return mView.baseActivity.getString(R.string.submit_issue_title_edit)
    }

    /**
     * The spinner shows each type's messageReference; types without one are dropped from the
     * labels but stay in issuePriorityScoreTypes for the id lookup.
     */
    private fun loadPriorityScoreTypes() {
        QualeVioApi.run { QualeVioApi.getEndpoints().getIssuePriorityScores() }
                .subscribe({ response ->
                    if (response?.data?.issuePriorityScoreTypes?.isNotEmpty() == true) {
                        issuePriorityScoreTypes = response.data?.issuePriorityScoreTypes
                        mView.setPriorityScoreTypes(issuePriorityScoreTypes!!.mapNotNull { it.messageReference })
                        // The edited ticket's priority, whether its types came before or after.
                        issueToEdit?.priorityScore?.let { mView.setPriority(it) }
                    }
                }) { error -> error.printStackTrace() }
    }

    /**
     * Fills the form from an existing issue and locks every input except the description, so an
     * edit can only change the description.
     */
    fun loadIssue(issue: Issue) {
        if (issue.type != null) {
            mView.setType(issue.type!!)
        }
        if (issue.title != null) {
            mView.setIssueTitle(issue.title!!)
        }
        if (issue.description != null) {
            mView.setDescription(issue.description!!)
        }
        if (issue.priorityScore != null) {
            mView.setPriority(issue.priorityScore!!)
        }
        // setText runs even when url is null, which leaves the field empty.
        mView.getURLEditText().setText(issue.url)
        mView.setEnableTitle(false)
        mView.setEnableDescription(true)
        mView.setEnableIssueTypeSpinner(false)
        mView.setEnableUrl(false)
        mView.setEnablePrioritySpinner(false)
        mView.setShowAttachmentsView(false)

        Log.i("ISSUE TO EDIT", JsonHelper.convertToString(issue))
    }


    /**
     * Changes the shared AttachmentsConfig instance, so videos and documents stay enabled for
     * later users of that config.
     */
    fun onAddAttachmentsClick() {
        val attachmentsConfig = AttachmentsConfig.getInstance()
        attachmentsConfig.enableTakingVideos = true
        attachmentsConfig.enableloadingDocs = true
        mView.getAttachmentPresenter().onAttachMediaClicked(AttachmentDestination.Comment, attachmentsConfig)
    }

    fun finish() {
        mView.baseActivity.setResult(Activity.RESULT_OK)
        mView.baseActivity.finish()
    }

    /**
     * Uploads run in order: concatWith subscribes to each non-video upload only after the previous
     * one completes, and videos start only after all of them complete.
     */
    fun uploadFiles(postedIssueResponse: ApiResponse<IssueDetailsWrapper>) {
        // No issue in the response means nothing to attach files to; postIssue re-enables the
        // button for that case.
        val issue: Issue = postedIssueResponse.data?.issue ?: return
        var mainUploadObservable: Observable<UploadApiResponse> = Observable.empty()
        var index = 0
        val allAttachments = mView.getAttachmentPresenter().attachments
        // With no attachments, finish runs here; the empty observable then completes and both
        // branches below are skipped, so finish is not called twice.
        if (allAttachments.size == 0) {
            finish()
        }
        val nonVideoFiles = AttachmentsHelper.getNonVideoFiles(allAttachments)
        nonVideoFiles.asSequence().map { file ->
            val issueId = RequestBodyHelper.constructResponseBodyParameter(issue.issueId.toString())
            val tableName = RequestBodyHelper.constructResponseBodyParameter("IssueAttachment")
            // Each file is tagged with its position among all attachments. Example: two images and
            // one video give images 0 and 1 of 3; uploadVideosIfNeeded then labels the video 2 of
            // 3.
            val fileBody = AttachmentsHelper.convertFileToMultiPartWithFileIndex(
                    allAttachments.size,
                    index,
                    file,
                    "file")
            // The sequence is lazy, so this increment happens during forEach, once per file in
            // list order.
            index++
            QualeVioApi.getEndpoints().uploadFile(tableName, issueId, fileBody)
        }.forEach {
            mainUploadObservable = mainUploadObservable.concatWith(it)
        }
        mainUploadObservable
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted {
                    Logger.i(TAG, String.format("Post comments Error Message: %s", postedIssueResponse.error))
                    val videoFiles = AttachmentsHelper.getVideoFiles(allAttachments)
                    if (videoFiles.isNotEmpty()) {
                        uploadVideosIfNeeded(issue.issueId.toString(), videoFiles, nonVideoFiles.size)
                    } else if (nonVideoFiles.isNotEmpty()) {
                        // Reports the last position at 100 so progress listeners see the upload as
                        // complete before the screen closes.
                        val event = UploadFileEvent(allAttachments.size, allAttachments.size - 1, 100)
                        BusProvider.post(event)
                        finish()
                    }
                }
                .subscribe(
                        {},
                        {
                            // The first failing upload stops the chain; later files and videos are
                            // not sent and the screen stays open for a retry.
                            Logger.i(TAG, "Last Error")
                            mView.baseActivity.runOnUiThread {
                                setEnableRightActionBarButton(true)
                            }
                        }
                )
    }

    /**
     * commentId receives the issue id from uploadFiles, and totalFiles is the count of files
     * already uploaded, used to offset progress positions.
     */
    private fun uploadVideosIfNeeded(commentId: String, files: List<File>, totalFiles: Int) {
        var observable: Observable<PrepareVideoUpload> = Observable.empty()
        var index = 0
        var finalizedCount = 0
        files.asSequence().map { file ->
            QualeVioApi.getEndpoints().prepareVideoUpload("IssueAttachment",
                    commentId,
                    file.name,
                    file.length())
        }.forEach {
            // Prepare requests are concatenated, so responses arrive in file order; that order is
            // what lets files[index] pair each response with its file.
            observable = observable.concatWith(it)
        }

        observable.subscribe({
            Logger.i(TAG, String.format("error: %s", it.error))
            // execute() sends the file synchronously inside the prepare callback, so the finalize
            // call below already knows whether the upload succeeded.
            val isUploadSuccessful = RequestBodyHelper.getAwsUploadRequest(it,
                    AttachmentsHelper.convertFileToMultiPartWithFileIndex(
                            files.size + totalFiles,
                            index + totalFiles,
                            files[index],
                            "file")).execute().isSuccessful
            Logger.i(TAG, String.format("isSuccessful %s", isUploadSuccessful))
            QualeVioApi.run {
                val event = UploadFileEvent(files.size + totalFiles, index + totalFiles, 100)
                BusProvider.post(event)
                // index must advance before the next prepare response is handled, or that response
                // would be paired with the same file again.
                index++
                QualeVioApi.getEndpoints().finalizeVideoUpload(
                        it.uploadedFile?.id.toString(), isUploadSuccessful)
            }
                    .subscribe({
                        Logger.i(TAG, String.format("Finalized: %s", it.error))
                        // Finalize calls can complete in any order, so a counter rather than index
                        // decides when every video is done.
                        finalizedCount++
                        if (finalizedCount == files.size) {
                            finish()
                        }
                    }) {
                        it.printStackTrace()
                        // A failed finalize still counts, so the screen closes once every video
                        // has an outcome instead of staying open with the button disabled.
                        finalizedCount++
                        if (finalizedCount == files.size) {
                            finish()
                        }
                    }
        }, {
            // A failed prepare request stops the remaining videos and leaves finalizedCount short,
            // so the screen stays open with the button enabled.
            Logger.i(TAG, "Last Error")
            mView.baseActivity.runOnUiThread {
                setEnableRightActionBarButton(true)
            }
        })
    }

    fun isURL(text: String): Boolean {
        when {
            text.startsWith("http") -> {
            }
            else -> {
                return isURL("https://$text")
            }
        }
        try {
            URL(text).toURI()
            // Both java.net.URL parsing and the platform's WEB_URL pattern must accept the whole
            // string; either exception yields false.
            return Patterns.WEB_URL.matcher(text).matches()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }

        return false
    }

    fun validateSubmission(): Boolean {
        val title = mView.getIssueTitle()
        val desc = mView.getDescription()
        // Holds the selected priority label, which is what a REQUIRED priority score needs.
        val type = mView.getSelectedPriority()
        // A hidden URL field counts as empty, so a hidden field never fails the required check.
        val url = if (mView.getURLEditText().visibility == View.VISIBLE) {
            mView.getURLEditText().text.toString()
        } else {
            null
        }
        if (title.isNullOrEmpty() || desc.isNullOrEmpty() ||(urlFieldType == "REQUIRED" && url.isNullOrEmpty()) || (priorityScoreFieldType == "REQUIRED" && type.isNullOrEmpty())) {
            mView.baseActivity.showAlertDialogWithDismiss(mView.baseActivity.getString(R.string.dialog_alert_title), mView.baseActivity.getString(R.string.please_complete_all_required_fields))
            setEnableRightActionBarButton(true)
            return false
        }
        // The format check applies only when creating; in edit mode the URL field is locked and is
        // not re-checked.
        if (issueToEdit == null && !url.isNullOrEmpty() && !isURL(url)) {
            mView.baseActivity.showAlertDialogWithDismiss(
                    mView.baseActivity.getString(R.string.dialog_alert_title),
                    mView.baseActivity.getString(R.string.invalid_url))
            setEnableRightActionBarButton(true)
            return false
        }
        return true
    }

    fun postIssue() {
        if (!validateSubmission()) {
            return
        }
        Toast.makeText(mView.baseActivity,
                mView.baseActivity.getString(R.string.please_wait),
                Toast.LENGTH_LONG).show()
        setEnableRightActionBarButton(false)
        val title = mView.getIssueTitle()
        val description = mView.getDescription() ?: ""
        val priority = mView.getSelectedPriority()
        val issueType = mView.getSelectedIssueType()
        // Converts the chosen label back to its id; null if no types loaded or no label matches.
        val priorityId = issuePriorityScoreTypes?.firstOrNull { it.messageReference == priority }?.id

        var url = if (mView.getURLEditText().visibility == View.VISIBLE) mView.getURLEditText().text.toString() else null
        // Input equal to the field's placeholder text is sent as an empty URL.
        if (url == mView.baseActivity.getString(R.string.submit_issue_url)) {
            url = ""
        }
        QualeVioApi.run {
            QualeVioApi.getEndpoints().postIssue(projectId,
                    title,
                    description,
                    issueType?.issueTypeId,
                    priority ?: "",
                    priorityId,
                    if (issueToEdit == null) null else issueToEdit?.issueId,
                    url)
        }
                .subscribe(
                        { response ->
                            Log.i("Post Issue", String.format("Success: %s", !response.error))
                            // Attachments are uploaded only after the issue exists, since each
                            // upload needs its issue id.
                            response?.let { uploadFiles(it) }
                            // Without a returned issue uploadFiles exits early and never finishes
                            // the screen, so the button must be re-enabled here.
                            if (response?.data?.issue == null) {
                                setEnableRightActionBarButton(true)
                            }
                        },
                        { error ->
                            error.message?.let { Log.e("Post Issue", it) }
                            setEnableRightActionBarButton(true)
                        }
                )
    }


    override fun onReadOnlyAccess() {
    }

    override fun onApiError(error: String) {
    }

    /**
     * Sets the spinner's types before calling loadIssue, so in edit mode setType runs once the
     * spinner has types to pick from.
     */
    private fun loadIssuesTypes(projectId: Int) {
        QualeVioApi.run { QualeVioApi.getEndpoints().getIssuesTypes(projectId) }
                .subscribe(
                        { response ->
                            Log.i("ISSUE TO EDIT", JsonHelper.convertToString(response))
                            response?.let {
                                it.data?.issueTypes?.let { issueTypes: List<IssueTypeWrapper> ->
                                    mView.setIssueTypes(issueTypes)
                                }
                            }
                            issueToEdit?.let { loadIssue(it) }
                        },
                        { error -> error.printStackTrace() }
                )
    }
}
