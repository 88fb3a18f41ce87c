/*
 * Presenter for a comments screen. It reads its launch arguments from a Bundle, then either loads
 * comments for a content item page by page or, when opened with a comment id, loads that single
 * comment and its parent. It also posts new comments, replies, edits and attachment comments.
 * onCreateChild must run first: it sets contentId, commentId, parentComment and the posting
 * layout, and attaches the scroll listener that fetches later pages. Requests go through
 * QualeVioApi as RxJava Observables, and successful results come back to the view through
 * onPostComments (loaded lists) or onPostComment (one posted or edited comment). Reply and edit
 * state lives in parentComment, isEditing and isReplyingToUser, which onReplyingDone resets.
 */
package com.cyvotor.android.comments.presenter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.CommentWrapper
import com.cyvotor.android.api.model.PrepareVideoUpload
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.CommentsHelper
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.comments.view.OldCommentsView
import com.cyvotor.android.events.CancelUploadEvent
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.EditCommentEvent
import com.cyvotor.android.events.KeyboardShowEvent
import com.cyvotor.android.events.ReplyToUserCommentFinishedEvent
import com.cyvotor.android.events.ReplyToUserCommentStartedEvent
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.helper.APIStringsHelper
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CommentType
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.helper.SortType
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Drives an OldCommentsView and reads the files to upload from the given AttachmentsPresenter
 * whenever a comment is posted.
 */
class OldCommentsPresenter(view: OldCommentsView, attachmentsPresenter: AttachmentsPresenter) : BasePresenter(view) {

    private val EMPTY_TEXT = ""
    val TAG = "CommentsPresenter"

    /**
     * Set only from the "commentId" launch extra. While it is non-null,
     * isComingFromNotificationView is true: a single comment is loaded instead of a page, the
     * posting layout is hidden after each post, and back navigation goes to HomeActivity.
     */
    private var commentId: String? = null
    /**
     * Set by onPostAttachmentCommentClicked and not reset anywhere in this class. Once set,
     * editComment uses the attachment edit endpoint, and onPostComment picks CommentType.Gallery
     * when isModContentString is null.
     */
    private var attachmentId: String? = null
    /**
     * Written by onEditCommentEvent and read with !! in editComment, so an edit event must come
     * before any edit is sent.
     */
    private var editingCommentId: String? = null
    /**
     * From the "attachmentId" extra. In notification mode a non-null value selects the
     * file-comment path, and onViewActivityLayoutClicked then opens the gallery with it parsed as
     * an Int.
     */
    var intentAttachmentId: String? = null
    var contentId: String? = null

    private var replyUserName: String? = null

    /**
     * -1 means there is no target row. A value >= 0 is scrolled to after loads and posts, and
     * after a post it takes priority over scrolling to the top.
     */
    private var positionInList = -1

    var comments: ArrayList<Comment> = ArrayList()
    var isReplyingToUser: Boolean = false
    var isEditing: Boolean = false

    var loadActivityComments: Boolean = true
    /**
     * Set from each page response: true after an empty page, which stops the scroll listener from
     * asking for more.
     */
    var noMoreComments: Boolean = false
    var isCommentingEnabled: Boolean = true
    /**
     * Holds the "isModContent" extra as text. Only the exact string "true" selects
     * CommentType.Mod_Activity; any other non-null value selects User_Activity.
     */
    var isModContentString: String? = null
    var isPrivateCommentsEnabled: Boolean = false
    /**
     * True while a page request is in flight, so repeated scroll callbacks do not issue
     * overlapping requests.
     */
    var loading: Boolean = false

    /**
     * The three scroll metrics are refreshed on every downward scroll and compared in
     * setupPagination.
     */
    var pastVisibleItems: Int = 0
    var totalItemCount: Int = 0
    var visibleItemCount: Int = 0

    /**
     * The last toast shown by onPrivateCommentsClicked. While it is visible, further toggling of
     * the lock is ignored.
     */
    var privateToast: Toast? = null

    /**
     * Assigned only in onPostComment and read with !! there for analytics, so it must be non-null
     * by the time a posted comment is logged.
     */
    var commentType: CommentType? = null
    /**
     * Sort key sent with every page request. onOptionMenuSelected changes it to "popularity" or
     * "likes".
     */
    private var currentSort: String = "date"

    private var mAttachmentPresenter: AttachmentsPresenter = attachmentsPresenter

    var mView: OldCommentsView = view
    /**
     * A non-null value means the next send is a reply to this comment. When it is restored from
     * the Bundle, only its id is filled in.
     */
    var parentComment: Comment? = null

    /**
     * Read-only users never see the input area.
     */
    override fun onReadOnlyAccess() {
        setShowPostingLayout(false)
    }

    override fun getActionBarTitle() = mView.baseActivity.resources.getString(R.string.comments_title)

    /**
     * The Bundle must be non-null: the !! on the next line throws otherwise, and every later read
     * relies on the smart cast that follows it.
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        contentId = savedInstance?.getString("contentId")
        loadActivityComments = savedInstance?.getBoolean("loadActivityComments", true)!!
        replyUserName = savedInstance.getString("userName")
        positionInList = savedInstance.getInt("positionInList", -1)
        commentId = savedInstance.getString("commentId")
        // Read with get() and toString(), so both a Boolean extra and a String extra end up as
        // text, for example true becomes "true".
        isModContentString = savedInstance.get("isModContent")?.toString()
        isPrivateCommentsEnabled = savedInstance.getBoolean("privateCommentsEnabled")
        intentAttachmentId = savedInstance.getString("attachmentId")
        isCommentingEnabled = savedInstance.getBoolean("isCommentingEnabled", true)
        val isPostingAttachmentEnabled = savedInstance.getBoolean("isPostingAttachmentEnabled", true)
        val parentCommentId = savedInstance.getString("parentCommentId")
        // A placeholder Comment is created only when a parent id was passed. toInt() throws
        // NumberFormatException for a non-numeric id.
        if (parentCommentId != null) {
            parentComment = Comment()
        }
        parentComment?.id = parentCommentId?.toInt()
        // setShowPostingLayout ignores a request to show while read-only, so this cannot reveal
        // the input for such users.
        setShowPostingLayout(isCommentingEnabled)
        setEnablePostingAttachment(isPostingAttachmentEnabled)
        // Notification launches take precedence over the loadActivityComments flag. Within them,
        // an attachment id selects the file variant.
        if (isComingFromNotificationView) {
            if (intentAttachmentId != null) {
                handleLaunchingFileCommentsFromNotifications()
            } else {
                handleLaunchingActivityCommentsFromNotifications()
            }
        } else if (loadActivityComments) {
            // The first page clears any earlier list and scrolls to the top once it arrives.
            loadActivityComments(mView.getCommentsAdapter()!!, true, true)
        }
        // Pre-fills the input with "@name" when the screen was opened as a reply to a user.
        if (replyUserName != null) {
            this.setReplyUsername(replyUserName!!)
        }
        setShowPrivateComments(isPrivateCommentsEnabled)
        // The send button stays disabled until onCommentTextChanged sees non-blank text.
        mView.setEnableCommentsButton(false)

        // The listener is attached on every launch path, including notification mode, where its
        // page requests still need contentId.
        setupPagination()
    }

    /**
     * Shows only the target comment with a link back to the activity, and hides the input area.
     */
    private fun handleLaunchingActivityCommentsFromNotifications() {
        loadCommentById()
        mView.setShowPostingLayout(false)
        mView.setShowViewActivityLayout(true)
    }

    /**
     * Same as the activity variant, but the link text points to the attachment instead.
     */
    private fun handleLaunchingFileCommentsFromNotifications() {
        loadCommentById()
        mView.setShowPostingLayout(false)
        mView.setShowViewActivityLayout(true)
        mView.setViewText(mView.baseActivity.getString(R.string.comments_view_attachment))
    }

    private fun setReplyUsername(userName: String) {
        mView.setCommentEditText(String.format("@%s", userName))
    }

    /**
     * Hiding is always allowed. Showing is dropped for read-only users.
     */
    private fun setShowPostingLayout(show: Boolean) {
        if (isReadOnly && show) {
            return
        } else {
            mView.setShowPostingLayout(show)
        }
    }

    private val isComingFromNotificationView: Boolean
        get() = commentId != null

    private fun setShowPrivateComments(show: Boolean) {
        mView.getLockIcon()?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * While posting, the progress bar replaces the send button and the button is disabled. Passing
     * false reverses all three.
     */
    internal fun onShowLoadingPostingComment(show: Boolean) {
        mView.setShowSendProgressBar(show)
        mView.setEnableCommentsButton(!show)
        mView.setShowSendButton(!show)
    }

    private fun setEnablePostingAttachment(enable: Boolean) {
        mView.setShowPostAttachmentView(enable)
    }

    /**
     * Loads the target comment, plus its parent when parentComment is set. zip emits once, after
     * both sources have emitted, so the parent and child are shown together.
     */
    private fun loadCommentById() {
        onPreLoadComments()
        mView.setEnableCommentsButton(false)
        mView.setShowLoadingComments(true)

        // Stands in for the parent request when there is no parent, letting zip run with a single
        // real request. Its data is expected to be empty, so the parent branch below is skipped.
        val filler = Observable.just(ApiResponse<CommentWrapper>())
                .observeOn(AndroidSchedulers.mainThread())

        val parentCommentObs = if (parentComment != null) {
            QualeVioApi.run {
                QualeVioApi.endpoints.getContentComment(
                        parentComment?.id.toString()
                ).subscribeOn(Schedulers.newThread())
            }
        } else filler

        val commentObs = QualeVioApi.run {
            QualeVioApi.endpoints.getContentComment(commentId!!)
                    .subscribeOn(Schedulers.newThread())
        }

        // b is the target comment's response and a is the parent's. An error response with a
        // message shows a readable toast and leaves the screen through goHome.
        Observable.zip(parentCommentObs, commentObs) { a, b ->
            if (b != null && b.error && b.errorMessage != null) {
                Toast.makeText(mView.baseActivity, APIStringsHelper.apiErrorToReadable(b.errorMessage), Toast.LENGTH_LONG).show()
                mView.setShowEmptyView(true)
                mView.setShowViewActivityLayout(false)
                mView.setShowLoadingComments(false)
                goHome()
            } else {
                // Builds the list as the parent first, when present, then the target comment.
                var comments: ArrayList<Comment> = ArrayList()
                val subComments = ArrayList<Comment>()
                if (parentComment != null && a?.data?.comment != null) {
                    a?.data?.comment?.let { comment ->
                        comments = arrayListOf(comment)
                        if (comment.level!! >= 2) {
                            subComments.add(comment)
                        }
                    }
                }
                b?.data!!.comment?.let { comment ->
                    comments.add(comment)
                    if (comment.level!! >= 2) {
                        subComments.add(comment)
                    }
                }
                if (comments.isNotEmpty()) {
                    // The flat list goes through CommentsHelper.assignSubCommentsToParentComments
                    // before display, and a scroll to the top is requested.
                    onPostComments(CommentsHelper.assignSubCommentsToParentComments(comments), true)
                    if (positionInList >= 0) {
                        mView.scrollToPosition(positionInList)
                    }
                } else {
                    mView.setShowEmptyView(true)
                    mView.setShowLoadingComments(false)
                    mView.setEmptyViewText(mView.baseActivity.getString(R.string.no_comments))
                }
            }
        }.subscribe({
            mView.setEnableCommentsButton(true)
        }, {
            it.printStackTrace()
            mView.baseActivity.runOnUiThread {
                mView.setShowLoadingComments(false)
                mView.setEnableCommentsButton(true)
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.comments_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Requests the next page when the last item comes into view. For example, childCount 10, first
     * visible position 40 and itemCount 50 give 10 + 40 >= 50, so a page is fetched with offset
     * 50.
     */
    private fun setupPagination() {
        mView.getCommentsRecyclerView()?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and dy == 0 are ignored, so only scrolling toward the end
                // triggers paging.
                if (dy > 0) { //check for scroll down
                    visibleItemCount = mView.getCommentsRecyclerView()!!.layoutManager!!.childCount
                    totalItemCount = mView.getCommentsRecyclerView()!!.layoutManager!!.itemCount
                    // The cast assumes the RecyclerView uses a LinearLayoutManager and throws
                    // ClassCastException otherwise.
                    pastVisibleItems = (mView.getCommentsRecyclerView()!!.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    if (!loading && !noMoreComments) {
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            loadActivityComments(mView.getCommentsAdapter()!!, false, false)
                        }
                    }
                }
            }
        })
    }

    /**
     * Fetches up to 50 comments starting at adapter.itemCount, using currentSort. Clearing runs
     * before the request is built, so the offset is read after mView.comments is emptied.
     */
    private fun loadActivityComments(adapter: CommentsAdapter, isClearingPreviousLoadedComments: Boolean, isScrollingToTop: Boolean) {
        // Without a content id, no request is made and loading stays false.
        if (this.contentId == null) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.comments_error), Toast.LENGTH_LONG).show()
            return
        }
        loading = true
        onPreLoadComments()
        mView.setEnableCommentsButton(false)
        mView.setShowLoadingComments(true)

        if (isClearingPreviousLoadedComments) {
            mView.comments!!.clear()
            mView.getCommentsAdapter()?.notifyDataSetChanged()
        }

        val response = QualeVioApi.run {
            QualeVioApi.endpoints.getContentComments(
                    this.contentId!!, adapter.itemCount, 50, currentSort)
        }

        response.subscribe({
            // A null list is treated as an empty page.
            val fetchedData = it.data?.comments ?: ArrayList()
            onPostComments(CommentsHelper.assignSubCommentsToParentComments(fetchedData), isScrollingToTop)

            // The empty view appears only when nothing is loaded at all, so an empty later page
            // keeps the list already shown.
            if (fetchedData.isNotEmpty()) {
                if (positionInList >= 0) {
                    mView.scrollToPosition(positionInList)
                }
            } else if (mView.getCommentsAdapter() != null && mView.getCommentsAdapter()!!.itemCount == 0) {
                mView.setShowEmptyView(true)
                mView.setShowLoadingComments(false)
                mView.setEmptyViewText(mView.baseActivity.getString(R.string.no_comments))
            }

            // One empty page stops scroll paging. A later full reload recomputes this flag from
            // its own result.
            noMoreComments = fetchedData.isEmpty()

            FCApp.analyticsManager?.let { manager ->
                val eventDetails = EventDetails(EventName.LOADED_COMMENTS)
                // Logs the server's total comment count, not the size of this page.
                manager.logEvent(eventDetails.withProperties(EventProperty.getLoadedCommentsProperties(it.data?.totalCommentsCount!!)))
            }
            // Loading is cleared here and in the error handler, so scroll paging can run again
            // after a failed request.
            loading = false
        }, {
            // On failure noMoreComments is left as it was, so the next qualifying scroll retries
            // the same offset.
            it.printStackTrace()
            loading = false
            mView.setShowLoadingComments(false)
            mView.setEnableCommentsButton(isCommentingEnabled)
        })
    }

    /**
     * Loads that belong to no attachment pass a null attachmentId to the view.
     */
    private fun onPostComments(comments: ArrayList<Comment>, isScrollingToTop: Boolean) {
        onPostComments(null, comments, isScrollingToTop)
    }

    /**
     * The view decides how the list is merged through onCommentsLoaded. notifyDataSetChanged runs
     * only when the list is non-empty.
     */
    private fun onPostComments(attachmentId: String?, comments: ArrayList<Comment>, isScrollingToTop: Boolean) {
        Logger.i(TAG, String.format("onPostComments: %s", comments.size))
        mView.onCommentsLoaded(attachmentId, comments)
        mView.setShowLoadingComments(false)
        mView.setEnableCommentsButton(isCommentingEnabled)

        if (comments.isNotEmpty()) {
            mView.getCommentsAdapter()?.notifyDataSetChanged()
        }
        if (isScrollingToTop) {
            // Handler() binds to the calling thread's Looper, so this path must run on a thread
            // that has one. The scroll to the top happens 800 ms later.
            Handler().postDelayed({ mView.scrollToPosition(0) }, 800)
        }
    }

    /**
     * Puts the screen into its loading state before any fetch starts.
     */
    private fun onPreLoadComments() {
        mView.setShowLoadingComments(true)
        mView.setEnableCommentsButton(false)
    }

    /**
     * The shared success path for new posts, replies, edits and attachment comments. It updates or
     * appends the comment in the view, clears the input and attachments, and hides the keyboard.
     */
    internal fun onPostComment(comment: Comment, isEditing: Boolean) {
        onShowLoadingPostingComment(false)
        if (isEditing) {
            mView.updateComment(comment)
        } else {
            mView.addComment(comment)
        }
        mView.setCommentEditText(EMPTY_TEXT)
        mView.removeAttachments()
        KeyboardHelper.hideSoftKeyboard(mView.baseActivity)
        mView.setShowEmptyView(false)
        // Scroll priority: a fixed positionInList first, otherwise the top, unless a reply is in
        // progress, in which case the list stays where it is.
        if (positionInList >= 0) {
            mView.scrollToPosition(positionInList)
        } else if (!isReplyingToUser) {
            mView.scrollToPosition(0)
        }
        mView.onCommentPosted()
        mView.setEnableCommentsButton(true)
        // isModContentString wins over attachmentId. When both are null, commentType keeps its
        // previous value.
        if (isModContentString != null) {
            commentType = if (isModContentString == "true") CommentType.Mod_Activity else CommentType.User_Activity
        } else if (attachmentId != null) {
            commentType = CommentType.Gallery
        }
        // New comments broadcast the updated counts and log POSTED_COMMENT. Edits log
        // EDITED_COMMENT instead.
        // commentType must be non-null here whenever an analytics manager exists, or this throws.
        if (!isEditing) {
            // Only new comments broadcast updated counts, which are computed from the view's
            // current list.
            BusProvider.post(CommentPostedEvent(contentId, CommentsHelper.getCommentsCounts(mView.comments)))
            FCApp.analyticsManager?.let {
                val eventDetails = EventDetails(EventName.POSTED_COMMENT)
                it.logEvent(eventDetails.withProperties(
                        EventProperty.getPostedCommentProperties(commentType!!, comment)))
            }
        } else {
            FCApp.analyticsManager?.let {
                val eventDetails = EventDetails(EventName.EDITED_COMMENT)
                it.logEvent(eventDetails.withProperties(
                        EventProperty.getPostedCommentProperties(commentType!!, comment)))
            }
        }
        // In notification mode the input is hidden again after every post.
        if (isComingFromNotificationView) {
            setShowPostingLayout(false)
        }
    }

    /**
     * Uploads video attachments for a posted comment. Each file is mapped to an upload-preparation
     * Observable, and these are concatenated so the preparations run one at a time in file order.
     * Each emitted PrepareVideoUpload is uploaded with a blocking request and then finalized.
     */
    internal fun uploadVideosIfNeeded(commentId: String, files: List<File>, totalFiles: Int) {

        val videoUploadMapperFunction = PrepareVideoUploadMapper(commentId)

        // The sequence is lazy: each mapper Observable is built when the loop below pulls it.
        val fetchVideoUploadKeysObs = files.asSequence().map(videoUploadMapperFunction)

        // The shared index that selects files[i.element] for each upload. It is also handed to
        // FinalizeVideoUploadAction, the only other place it is used here.
        val i = Ref.IntRef()

        var videoUploadStatusObs = Observable.empty<Any>()
        for (obs in fetchVideoUploadKeysObs) {
            // concatWith subscribes to each source only after the previous one completes, which
            // keeps the uploads sequential.
            videoUploadStatusObs = videoUploadStatusObs.concatWith(obs)
        }

        videoUploadStatusObs.subscribe({ fileUploadKey ->
            fileUploadKey as PrepareVideoUpload
            Logger.i(TAG, String.format("error: %s", fileUploadKey.error))

            // The multipart gets a total of files.size + totalFiles and an index of i.element +
            // totalFiles. For example, with totalFiles 2 and three files, the first upload is
            // built with 5, 2 and files[0] while i.element is 0.
            val isSuccessful = RequestBodyHelper.getAwsUploadRequest(fileUploadKey, AttachmentsHelper.convertFileToMultiPartWithFileIndex(files.size + totalFiles, i.element + totalFiles, files[i.element], "file"))
                    .execute().isSuccessful

            Logger.i(TAG, String.format("isSuccessful %s", isSuccessful))

            val videoUploadRequestObs = QualeVioApi.run(FinalizeVideoUploadAction(files, totalFiles, i, fileUploadKey, isSuccessful))

            // The outcome of the finalize request goes to VideoFinalizedHandler for this comment
            // id.
            videoUploadRequestObs.subscribe({ VideoFinalizedHandler(this, commentId)(it) }, { error -> error.printStackTrace() })

        }, {
            // Errors from the concatenated preparation chain reset the posting state on the UI
            // thread and show a generic error.
            Logger.i(TAG, "Last Error")
            it.printStackTrace()
            mView.baseActivity.runOnUiThread {
                onShowLoadingPostingComment(false)
                mView.setEnableCommentsButton(true)
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.comments_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Posts a new top-level comment with the current attachments. A CancelUploadEvent is broadcast
     * first, and the attachment list is copied into a new ArrayList before the request is built.
     */
    private fun postActivityComment(message: String) {
        BusProvider.post(CancelUploadEvent(false))
        Logger.i(TAG, String.format("postActivityComment: id: %s, message: %s", contentId, message))

        mView.setEnableCommentsButton(false)
        onShowLoadingPostingComment(true)

        val files = ArrayList(mAttachmentPresenter.attachments)

        val contentId = RequestBodyHelper.constructResponseBodyParameter(this.contentId!!)
        val messageBody = RequestBodyHelper.constructResponseBodyParameter(message)

        // The signature title and description reuse the content id and the message text.
        val signatureTitleBody = RequestBodyHelper.constructResponseBodyParameter(this.contentId!!)
        val signatureDescriptionBody = RequestBodyHelper.constructResponseBodyParameter(message)

        val nonVideoFiles = AttachmentsHelper.getNonVideoFiles(files)

        // Privacy follows the lock icon's tag, and only the tag "locked" makes the comment
        // private.
        val isPrivate = mView.getLockIcon()?.tag == "locked"


        val result = QualeVioApi.run(PostActivityCommentRequest(contentId, messageBody, signatureTitleBody, signatureDescriptionBody, isPrivate, files))

        // The handler receives an empty ObjectRef plus holders for the non-video and full file
        // lists.
        result.subscribe({ PostActivityCommentResponseHandler(this, Ref.ObjectRef(), ref(nonVideoFiles), ref(files))(it) }, { it.printStackTrace() })

    }

    /**
     * Same flow as postActivityComment, with a parent id added. Privacy copies the parent
     * comment's flag instead of reading the lock icon.
     */
    private fun replyComment(message: String) {
        BusProvider.post(CancelUploadEvent(false))

        mView.setEnableCommentsButton(false)
        onShowLoadingPostingComment(true)

        val files = ArrayList(mAttachmentPresenter.attachments)

        val contentId = RequestBodyHelper.constructResponseBodyParameter(this.contentId!!)
        // When parentComment is null, toString() sends the text "null". onPostCommentClicked only
        // calls this method when a parent exists.
        val parentId = RequestBodyHelper.constructResponseBodyParameter(this.parentComment?.id.toString())
        val messageBody = RequestBodyHelper.constructResponseBodyParameter(message)

        val signatureTitleBody = RequestBodyHelper.constructResponseBodyParameter(this.contentId!!)
        val signatureDescriptionBody = RequestBodyHelper.constructResponseBodyParameter(message)

        val nonVideoFiles = AttachmentsHelper.getNonVideoFiles(files)

        val isPrivate = parentComment != null && parentComment?.isPrivateComment!!

        val result = QualeVioApi.run(ReplyCommentRequest(contentId, parentId, messageBody, signatureTitleBody, signatureDescriptionBody, isPrivate, files))

        result.subscribe({ ReplyCommentHandler(Ref.ObjectRef(), ref(nonVideoFiles), ref(files), this)(it) }, { it.printStackTrace() })
    }

    /**
     * Sends an edit for editingCommentId. When attachmentId is set, the attachment endpoint's
     * Observable replaces the activity one, and only that one is subscribed.
     */
    private fun editComment(message: String) {
        mView.setEnableCommentsButton(false)
        onShowLoadingPostingComment(true)

        var comment = QualeVioApi.endpoints.editComment(contentId!!, editingCommentId!!, message)
        if (attachmentId != null) {
            comment = QualeVioApi.endpoints.editContentAttachmentComment(contentId!!, attachmentId!!, editingCommentId!!, message)
        }

        val result = QualeVioApi.run(EditCommentObservable(ref(comment)))

        // A successful edit updates the comment in place, then leaves commenting mode, which
        // clears isEditing through onReplyingDone. An error response only resets the progress
        // state.
        result.subscribe({
            Logger.i(TAG, String.format("Replied comment:%s", it.data?.comment?.id))
            if (!it.error) {

                val comment = it.data?.comment!!
                onPostComment(comment, true)
                toggleCommentingMode(false)
            } else {
                onShowLoadingPostingComment(false)
            }

        }, { it.printStackTrace() })

    }

    /**
     * Enters or leaves the compact reply/edit input. It records the mode, installs a back
     * listener, keeps the cursor at the end of the text, and lets the IME Done action leave the
     * mode.
     */
    internal fun toggleCommentingMode(isCommenting: Boolean) {

        isReplyingToUser = isCommenting

        val editorActionListener = TextView.OnEditorActionListener { textView, actionId, event ->
            Logger.i(TAG, String.format("OnEditorActionListener: %s", actionId))
            // The action id is masked with IME_MASK_ACTION before it is compared with
            // IME_ACTION_DONE.
            if (actionId and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_DONE && isCommenting) {
                toggleCommentingMode(false)
            }
            true
        }

        // CommentingBackListener receives the mode flag and this presenter.
        mView.getEditText()!!.onBackListener = CommentingBackListener(isCommenting, this)
        mView.getEditText()!!.imeOptions = EditorInfo.IME_ACTION_DONE
        // The input is single-line only while commenting. onReplyingDone turns this off again.
        mView.getEditText()!!.setSingleLine(isCommenting)
        mView.getEditText()!!.setSelection(mView.getEditText()!!.text.toString().length)
        mView.getEditText()!!.setOnEditorActionListener(editorActionListener)
        if (!isCommenting) {
            onReplyingDone()
            Logger.i(TAG, String.format("toggleReplyMode OnEditorActionListener: %s", isReplyingToUser))
        }
        // With private comments available, the lock is hidden during a reply, because replies take
        // their privacy from the parent comment.
        if (isPrivateCommentsEnabled) {
            mView.getLockIcon()?.visibility = if (isReplyingToUser) View.GONE else View.VISIBLE
        }
    }

    /**
     * Resets reply and edit state: parentComment, isEditing and isReplyingToUser. editingCommentId
     * and attachmentId are left as they are.
     */
    fun onReplyingDone() {
        if (isComingFromNotificationView) {
            setShowPostingLayout(false)
        }
        parentComment = null
        isEditing = false
        mView.setCommentEditText("")
        isReplyingToUser = false
        KeyboardHelper.hideSoftKeyboard(mView.baseActivity)
        mView.getEditText()!!.setSingleLine(false)
        // Tells other subscribers on the bus that the reply has ended.
        BusProvider.post(ReplyToUserCommentFinishedEvent())
        mView.setShowReplyingToLayout(false)
    }

    /**
     * Whitespace-only text keeps the send button disabled.
     */
    fun onCommentTextChanged(text: String) {
        Logger.i(TAG, String.format("Is null or empty: %s", text.isBlank()))
        mView.setEnableCommentsButton(!text.isBlank())
    }

    /**
     * Ignores the request and result codes. It returns postDelayed's result, which is true when
     * the runnable was queued, and shows the keyboard 500 ms later.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return mView.getEditText()!!.postDelayed({ KeyboardHelper.showKeyboard(mView.baseActivity, mView.getEditText(), true) }, 500)
    }

    /**
     * Without an attachment id the link opens the activity detail screen. Otherwise it opens the
     * gallery at position 0 for that attachment.
     */
    fun onViewActivityLayoutClicked() {
        if (intentAttachmentId == null) {
            val toActivityDetailPageIntent = Intent(mView.baseActivity, ActivityDetailActivity::class.java)
            toActivityDetailPageIntent.putExtra("contentId", contentId)
            mView.baseActivity.startActivity(toActivityDetailPageIntent)
        } else {
            val intent = Intent(mView.baseActivity, GalleryActivity::class.java)
            intent.putExtra("contentId", contentId)
            // toInt() throws NumberFormatException for a non-numeric attachment id.
            intent.putExtra("attachmentId", intentAttachmentId!!.toInt())
            intent.putExtra("position", 0)
            intent.putExtra("galleryType", "User_Activity")
            mView.baseActivity.startActivity(intent)
        }
    }

    /**
     * Always leaves commenting mode first. In notification mode the screen is then replaced by the
     * home screen.
     */
    fun onBackPressed() {
        toggleCommentingMode(false)
        if (isComingFromNotificationView) {
            goHome()
        }
    }

    /**
     * Starts a background login, with the stored username and password or otherwise the security
     * token, without waiting for the result. It then opens HomeActivity and finishes this
     * activity. securityToken!! throws when neither credential form is stored.
     */
    fun goHome() {
        if (MyPreferences.userName != null && MyPreferences.password != null) {
            QualeVioApi.endpoints.login(
                    MyPreferences.userName!!,
                    MyPreferences.password!!,
                    DateHelper.getTimeZone())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe({ }, { it.printStackTrace() });
        } else {
            QualeVioApi.endpoints.containerLogin(MyPreferences.securityToken!!)
                    .subscribeOn(Schedulers.newThread())
                    .subscribe({ }, { it.printStackTrace() });
        }
        val toHome = Intent(mView.baseActivity, HomeActivity::class.java)
        toHome.putExtra("isComingFromLogin", true)

        toHome.putExtra("nameOfCommunityToWhiteLabel", "Sample Community")
        mView.baseActivity.startActivity(toHome)
        mView!!.baseActivity.finish()
    }

    /**
     * Starts a reply to the comment carried by the event. In notification mode the input is shown
     * again unless access is read-only.
     */
    fun onReplyStarted(replyToUserCommentStartedEvent: ReplyToUserCommentStartedEvent) {
        if (isComingFromNotificationView && !isReadOnly) {
            setShowPostingLayout(true)
        }

        parentComment = replyToUserCommentStartedEvent.parentComment
        // Produces "@bob " with a trailing space, so typing continues after the mention.
        mView.setCommentEditText(String.format("@%s ", replyToUserCommentStartedEvent.userName))
        toggleCommentingMode(true)
        KeyboardHelper.showKeyboard(mView.baseActivity, mView.getEditText())
        // Set after toggleCommentingMode so it replaces that listener: Done now sends the reply
        // instead of only leaving the mode.
        mView.getEditText()!!.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onPostCommentClicked(mView.getEditText()!!.text.toString())
            }
            true
        }
        mView.setShowReplyingToLayout(true)
        // Color.parseColor throws IllegalArgumentException when the stored theme color is not a
        // valid color string.
        mView.setReplyingToLayoutBackgroundColor(Color.parseColor(MyPreferences.themeColor))
        if (mView.getReplyToTextView() != null) {
            mView.getReplyToTextView()!!
                    .text = String.format(mView.baseActivity.getString(R.string.replying_to), parentComment?.author?.username)
        }
        if (mView.getCancelReplyTextView() != null) {
            // Cancel hides the "replying to" bar and leaves commenting mode, which also clears
            // parentComment.
            mView.getCancelReplyTextView()!!
                    .setOnClickListener { view ->
                        mView.setShowReplyingToLayout(false)
                        toggleCommentingMode(false)
                    }
        }
    }

    fun onExpandClicked() {

    }

    /**
     * Puts the chosen comment into edit mode. Its HTML message is rendered into the input, and
     * isEditing routes the next send to editComment.
     */
    fun onEditCommentEvent(event: EditCommentEvent) {
        Logger.i(TAG, String.format("onEditCommentEvent: %s", event.comment.id))
        // The edited comment is kept apart from commentId, so isComingFromNotificationView is
        // not affected.
        editingCommentId = event.comment.id.toString()
        mView.setCommentEditText(HtmlHelper.fromHtml(event.comment.message)!!)
        mView.getEditText()!!.setSelection(event.comment.message!!.length)
        KeyboardHelper.showKeyboard(mView.baseActivity, mView.getEditText())
        isEditing = true
        toggleCommentingMode(true)
    }

    /**
     * Returns the Subscription so the caller can cancel the request. Comments are passed along
     * with their attachment id, and a null list counts as empty.
     */
    fun loadAttachmentComments(attachmentId: String): Subscription {
        Logger.i(TAG, String.format("loadAttachmentComments: %s", attachmentId))
        onPreLoadComments()

        val result = QualeVioApi.run(LoadAttachmentCommentsRequest(attachmentId))
        return result.subscribe({
            Logger.i(TAG, String.format("LoadedComments: %s", it.data?.comments?.size))
            val comments = it.data?.comments ?: ArrayList()
            onPostComments(attachmentId, comments, true)
        }, { it.printStackTrace() })
    }

    /**
     * attachmentId is stored before the checks, so it is set even when the message is rejected as
     * empty.
     */
    fun onPostAttachmentCommentClicked(message: String, attachmentId: String) {
        this.attachmentId = attachmentId
        if (message.isEmpty()) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.comment_message_empty), Toast.LENGTH_LONG).show()
        } else if (isEditing) {
            editComment(message)
        } else {
            postAttachmentComment(message, attachmentId)
        }
    }

    /**
     * Unlike the activity paths, all attachments go straight into the multipart request, with no
     * CancelUploadEvent and no separate video upload. The signature title is the attachment id.
     */
    fun postAttachmentComment(message: String, attachmentId: String) {
        Logger.i(TAG, String.format("postAttachmentComment: id: %s, message: %s", attachmentId, message))
        onShowLoadingPostingComment(true)

        val contentId = RequestBodyHelper.constructResponseBodyParameter(this.contentId!!)
        val attachmentIdBody = RequestBodyHelper.constructResponseBodyParameter(attachmentId)
        val messageBody = RequestBodyHelper.constructResponseBodyParameter(message)

        val signatureTitleBody = RequestBodyHelper.constructResponseBodyParameter(attachmentId)
        val signatureDescriptionBody = RequestBodyHelper.constructResponseBodyParameter(message)

        val files = AttachmentsHelper.convertFilesToMultiParts(mAttachmentPresenter.attachments)

        val result = QualeVioApi.run(PostAttachmentCommentRequest(contentId, attachmentIdBody, messageBody, signatureTitleBody, signatureDescriptionBody, files))
        result.subscribe({
            // Error responses are logged through their errorMessage.
            Logger.i(TAG, String.format("Post comments Error Message: %s", it.errorMessage))
            // On an error response only the progress state is reset.
            if (!it.error) {
                val comment = it.data?.comment!!
                onPostComment(comment, false)
            } else {
                onShowLoadingPostingComment(false)
            }
        }, {
            it.printStackTrace()
            onShowLoadingPostingComment(false)
        })
    }

    /**
     * An unknown item id leaves currentSort unchanged, but the event is still logged and the list
     * is still reloaded.
     */
    fun onOptionMenuSelected(itemId: Int) {
        when (itemId) {
            R.id.itemDate -> currentSort = "date"

            R.id.itemPopularity -> currentSort = "popularity"

            R.id.itemLikes -> currentSort = "likes"
        }

        FCApp.analyticsManager?.logEvent(
                EventDetails(EventName.CHANGED_SORTING)
                        .withProperties(EventProperty.getChangedSortingProperties(currentSort, SortType.Member_Forum)))

        // Reloads from the start, clearing the list and scrolling to the top, so the new sort
        // order applies to the whole list.
        if (mView.getCommentsAdapter() != null) {
            loadActivityComments(mView.getCommentsAdapter()!!, true, true)
        }
    }

    /**
     * A lock tagged "unlocked" becomes locked, and any other tag, including null, becomes
     * unlocked. Nothing changes while the previous toast is still visible, but the analytics event
     * is logged either way.
     */
    fun onPrivateCommentsClicked() {
        val icon = mView.getLockIcon()
        if (icon?.tag == "unlocked" && !isPrivateCommentToastShowing) {
            icon?.setImageResource(R.drawable.icon_padlock_locked)
            icon?.tag = "locked"
            privateToast = Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.private_comments_enabled), Toast.LENGTH_LONG)
            privateToast!!.show()
        } else if (!isPrivateCommentToastShowing) {
            icon?.setImageResource(R.drawable.icon_padlock_unlocked)
            icon?.tag = "unlocked"
            privateToast = Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.private_comments_disabled), Toast.LENGTH_LONG)
            privateToast!!.show()
        }
        FCApp.analyticsManager?.logEvent(
                EventDetails(EventName.TOGGLE_PRIVATE_COMMENT))
    }

    fun onKeyboardShowEvent(keyboardShowEvent: KeyboardShowEvent) {
        mView.setShowDimView(keyboardShowEvent.isKeyboardShowing)
    }

    /**
     * A toast whose view is null counts as not showing, so toggling is allowed again.
     */
    val isPrivateCommentToastShowing: Boolean
        get() = privateToast != null && privateToast!!.view != null && privateToast!!.view!!.windowVisibility == View.VISIBLE

    /**
     * Routes a send: an empty message shows a toast, edit mode edits, a set parentComment replies,
     * and anything else is a new post. isEmpty lets whitespace through, though the send button
     * stays disabled for blank text.
     */
    fun onPostCommentClicked(message: String) {
        if (message.isEmpty()) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.comment_message_empty), Toast.LENGTH_LONG).show()
        } else if (isEditing) {
            editComment(message)
        }
        else {
            if (parentComment != null) {
                replyComment(message)
            }
            else postActivityComment(message)
        }
    }

    override fun onApiError(error: String) {
    }

    /**
     * Wraps a value in a Ref.ObjectRef so that request handlers get a mutable holder.
     */
    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }
}
