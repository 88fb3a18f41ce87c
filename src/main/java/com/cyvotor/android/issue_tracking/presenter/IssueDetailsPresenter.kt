/*
 * Drives an issue details screen. The issue id comes from the saved bundle, and loadDetails then
 * registers a scroll listener, fetches the issue and fetches the first page of comments, each
 * through a QualeVioApi call whose result is pushed into IssueDetailsView setters. Comments are
 * paged by using the comments adapter's item count as the offset, while the loading and
 * noMoreComments flags stop requests from overlapping or repeating after the end. Voting, editing
 * and deleting act on the issue stored from the last details response.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.core.widget.NestedScrollView

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.Issue
import com.cyvotor.android.api.model.VoteType
import com.cyvotor.android.api.model.toAttachment
import com.cyvotor.android.attachments.AttachmentsConfig
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.UploadedPhotoInActivityEvent
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.issue_tracking.PostIssueActivity
import com.cyvotor.android.issue_tracking.view.IssueDetailsView
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder

class IssueDetailsPresenter(val mView: IssueDetailsView) : BasePresenter(mView) {

    /**
     * Comes from the bundle: null when the bundle is null, and 0 when the key is missing, in which
     * case loading still runs with id 0.
     */
    var issueId: Int? = null
    var name: String? = null
    var isAttachmentForComments = false
    /**
     * Page size sent as count in every comments request.
     */
    val NUMBER_CONTENTS = 50

    // Variables for lazy loading content
    var noMoreComments: Boolean = false
    /**
     * True while a comments request is in flight; the scroll listener skips fetching while it is
     * set, and both the success and error handlers reset it.
     */
    var loading : Boolean = false
    var pastVisibleItems: Int = 0
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    /**
     * Stays null until getIssueDetails succeeds; deleteIssue does nothing while it is null.
     */
    var issue: Issue? = null

    companion object {

        /**
         * Request code passed to startActivityForResult when opening the edit screen.
         */
        var EDIT_ISSUE_ACTIVITY_CODE = 69
    }

    override fun getActionBarTitle(): String {
        return ""
    }

    override fun onCreateChild(savedInstance: Bundle?) {
        issueId = savedInstance?.getInt("issueId", 0)
        // The null check only skips loading for a null bundle; an id of 0 still loads.
        issueId?.let { loadDetails() }
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.ISSUE_VIEW))
    }

    /**
     * Hides comment posting and disables voting for archived issues; the fields of the issue are
     * still filled in afterwards.
     */
    private fun onArchived (){
        mView.setShowArchiveView(true)
        mView.setShowPostComment(false)
        mView.setEnableVoting(false)
    }

    private fun fetchIssueDetails(id: Int) {
        QualeVioApi.run { QualeVioApi.endpoints.getIssueDetails(id) }
            .subscribe({ result ->
                if (result.error) {
                    // An error result only shows a toast, and every view field keeps its previous
                    // value.
                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.invalid_content_error), Toast.LENGTH_LONG).show()
                    return@subscribe
                }
                // The archived flag is read from the response data, not from the issue, so it
                // applies even when no issue is returned.
                if (result?.data?.archived == true) {
                    onArchived()
                }

                if (result?.data?.issue != null) {
                    issue = result.data!!.issue!!
                    issue?.title?.let { mView.setTitle(it) }
                    issue?.description?.let { mView.setDescription(it) }
                    val attachments = issue?.issueAttachmentsMapList

                    // When the attachment list is null, the attachments view is left unchanged; an
                    // empty list hides it.
                    if (attachments != null) {
                        mView.setAttachments(attachments.map{ it.toAttachment()})
                        mView.setShowAttachmentsView(!attachments.isEmpty())
                    }

                    issue?.editable?.let { mView.setShowEditMenu(it) }
                    issue?.totalDownVote?.let { mView.setDownVotesCount(it) }
                    issue?.totalUpVote?.let { mView.setUpVotesCount(it) }
                    issue?.type?.type?.toString()?.lowercase()?.let { mView.setIssueType(it) }

                    // Picks the status colour from the lowercased type, so BUG maps to "bug" and
                    // issue_status_bug; any other value leaves the colour unchanged.
                    when (issue?.type?.type?.toString()?.lowercase()) {
                        "bug" -> mView.setStatusColor(R.color.issue_status_bug)
                        "feature" -> mView.setStatusColor(R.color.issue_status_feature)
                        "issue" -> mView.setStatusColor(R.color.issue_status_new)
                    }
                    // Any exception from markerColor is swallowed, so the URL, author, score,
                    // status and date below are still set.
                    try {
                        issue?.type?.markerColor?.let{
                            mView.setMarkerColor(it)
                        }

                    } catch (e: Exception) {

                    }
                    if (issue?.alias != null){
                        mView.setAlias(issue!!)
                    }
                    mView.setShowURLLayout(issue?.url != null)
                    issue?.url?.let{ mView.setURL(it)}
                    issue?.author?.username?.let{ mView.setAuthor(it)}
                    issue?.priorityScore?.let{ mView.setPriorityScore(it)}
                    issue?.status?.messageReference?.let{ mView.setStatusText(it)}
                    // The creation date is read as UTC, converted to a Date and shown with the
                    // hour.
                    mView.setDate(DateHelper.getFormattedDateWithHour(DateHelper.convertUTCToDate(issue!!.createdDate!!)?.time!!))
                }
            }, { error ->
                error.printStackTrace()
            })
    }


    /**
     * Receives the size of the page just loaded, not a total, so a second page of 3 comments shows
     * 3; a count of 1 or more uses the plural format and 0 shows the plain title.
     */
    private fun setCommentsCount(count: Int) {
        val text = mView.baseActivity.getString(R.string.comments)
        val finalString = when {
            count == 1 -> String.format(mView.baseActivity.getString(R.string.comments_count_text_plural), count)
            count > 1 -> String.format(mView.baseActivity.getString(R.string.comments_count_text_plural), count)
            else -> text
        }
        mView.setCommentsTitle(finalString)
    }

    /**
     * Posts the vote for issueId and then refreshes both counters from the issue that the server
     * returns; on an error result only its message, if any, is shown.
     */
    private fun vote(voteType: VoteType) {
        QualeVioApi.run { QualeVioApi.endpoints.postIssueVote(issueId, voteType) }
            .subscribe({ result ->
                if (!result.error) {
                    if (result?.data?.issue != null) {
                        mView.setDownVotesCount(result.data!!.issue!!.totalDownVote)
                        mView.setUpVotesCount(result.data!!.issue!!.totalUpVote)
                        FCApp.analyticsManager?.logEvent(EventDetails(EventName.POSTED_VOTE))
                    }
                    return@subscribe
                }
                result.errorMessage?.let { Toast.makeText(mView.baseActivity, it, Toast.LENGTH_LONG).show() }
            }, { error ->
                error.printStackTrace()
            })
    }

    /**
     * Leaves the comments presenter's current mode through onBackPressed and hides the
     * add-attachments control while a comment is being edited.
     */
    fun toggleEditCommentMode(isEditing: Boolean) {
        mView.getCommentsPresenter().onBackPressed()
        mView.setShowAddAttachmentsView(!isEditing)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mView.getAttachmentsPresenter().onActivityResult(requestCode, resultCode, data)
        // Reads the attachment count only after the attachments presenter has handled the result,
        // so a newly added file hides the control.
        mView.setShowAddAttachmentsView(mView.getAttachmentsPresenter().attachments.size == 0)
    }

    /**
     * Each call registers the scroll listener again, which replaces the previous one, and it does
     * nothing while issueId is null.
     */
    fun loadDetails() {
        issueId?.let {
            setupLazyLoadingForComments()
            fetchIssueDetails(it)
            fetchComments()
        }
    }

    fun editIssue() {
        val intent = Intent(mView.baseActivity, PostIssueActivity::class.java)
        intent.putExtra("edit", true)
        intent.putExtra("projectId", issue?.projectId)
        val gson = GsonBuilder().create()
        // The loaded issue travels to PostIssueActivity as JSON, together with the edit flag and
        // the project id.
        intent.putExtra("issue", gson.toJson(issue))
        mView.baseActivity.startActivityForResult(intent, EDIT_ISSUE_ACTIVITY_CODE)
    }

    fun deleteIssue() {
        issue?.issueId?.let{
            QualeVioApi.run { QualeVioApi.endpoints.deleteIssue(it) }
                .subscribe({ result ->
                    if (result.error) {
                        result.errorMessage?.let { Toast.makeText(mView.baseActivity, it, Toast.LENGTH_LONG).show() }
                        return@subscribe
                    }
                    // After a successful delete, RESULT_OK tells the calling activity that the
                    // issue is gone before this screen closes.
                    mView.baseActivity.setResult(Activity.RESULT_OK)
                    mView.baseActivity.finish()
                }, { error ->
                    error.message?.let { Log.e("deleteIssue error", it) }
                })
        }
    }

    fun setupLazyLoadingForComments() {
        mView.getNestedScrollView().setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { scrollView, _, scrollY, _, oldScrollY ->
            if(scrollView.getChildAt(scrollView.childCount - 1) != null){
                // Fires at the bottom while scrolling down: with a last child 2000 high and a view
                // 800 high, any scrollY of 1200 or more that exceeds oldScrollY triggers a fetch.
                if (scrollY >= scrollView.getChildAt(scrollView.childCount - 1).measuredHeight - scrollView.measuredHeight &&
                        scrollY > oldScrollY) {
                    if (noMoreComments || loading) return@OnScrollChangeListener
                    fetchComments()
                }
            }
        })

    }

    fun fetchComments(reload: Boolean? = false) {
        // Clearing the adapter first makes the next offset 0, so a reload starts from the first
        // page.
        if (reload == true) {
            mView.getCommentsAdapter().clearComments()
        }

        mView.setShowNoComments(false)
        mView.setShowLoadingComments(true)
        issueId?.let {
            loading = true
            // The offset is the number of comments already shown: after 50 items the request asks
            // for items 50 to 99.
            QualeVioApi.run { QualeVioApi.endpoints.getIssueComments(it, offset = mView.getCommentsAdapter().itemCount, count = NUMBER_CONTENTS) }
                .subscribe({ response ->
                    loading = false
                    mView.setShowLoadingComments(false)
                    response?.data?.issueComments?.let {
                        val comments = ArrayList<Comment>()
                        for (mapped in it) {
                            // Each API comment becomes a Comment with its profile photo hidden and
                            // an attachment list that is always non-null, even when the response
                            // has no files.
                            val comment = Comment(true)
                            comment.id = mapped.id
                            comment.author = mapped.user
                            comment.message = mapped.message
                            comment.postDate = mapped.createdDate
                            comment.isEditable = mapped.editable ?: false
                            comment.hideProfilePhoto = true

                            comment.attachments = ArrayList<Attachment>()
                            if (mapped.attachedFilesMapList != null) {
                                for (mapAtts in mapped.attachedFilesMapList!!) {
                                    val att = Attachment()
                                    att.fileUrl = mapAtts.fileUrl
                                    att.thumbnailUrl = mapAtts.thumbnailUrl
                                    att.type = mapAtts.fileType
                                    comment.attachments?.add(att)
                                }
                            }
                            comments.add(comment)
                        }
                        // The new page is handed to setComments, and the count or the empty state
                        // is then set from that page alone.
                        mView.setComments(comments)
                        if (comments.size > 0) setCommentsCount(comments.size) else mView.setShowNoComments(true)
                        // Overwrites the type label set from type.type with issueType, if the
                        // details response has arrived before this one.
                        issue?.let{ issueDetails ->
                            issueDetails.issueType?.lowercase()?.let { mView.setIssueType(it) }
                        }
                    }
                    // By operator precedence this is true when the page is empty or the comment
                    // list is missing; a short page such as 12 of 50 leaves it false, so one more
                    // request happens at the next bottom scroll.
                    noMoreComments = response?.data != null && response.data?.issueComments != null
                        && response.data?.issueComments?.size == 0 || response?.data?.issueComments == null
                }, { error ->
                    loading = false
                    mView.setShowLoadingComments(false)
                    error.printStackTrace()
                })
        }
    }

    override fun onApiError(error: String) {

    }

    fun onRemoveAttachment() {
        // Shows the add-attachments control again once the last attachment is removed.
        mView.setShowAddAttachmentsView(mView.getAttachmentsPresenter().attachments.size == 0)
    }

    fun onUpVote() {
        vote(VoteType.UP)
    }

    fun onDownVote() {
        vote(VoteType.DOWN)
    }

    fun onAddCommentsAttachmentClicked() {
        // Marks the next attachment as belonging to a comment, and allows videos but not
        // documents.
        isAttachmentForComments = true
        val config = AttachmentsConfig()
        config.enableTakingVideos = true
        config.enableloadingDocs = false
        mView.getAttachmentsPresenter().onAttachMediaClicked(AttachmentDestination.IssueTracking, config)
    }

    fun onUploadedPhotoInActivityEvent(event: UploadedPhotoInActivityEvent) {
        if(event.isUploading){
            mView.setShowLoadingComments(true)
        } else {
            // When an upload finishes, everything is refetched, and comments continue from the
            // current adapter count because no reload flag is passed.
            loadDetails()
        }
    }

    override fun onReadOnlyAccess() {
        // Do nothing
    }
}
