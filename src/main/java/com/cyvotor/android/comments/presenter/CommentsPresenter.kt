/*
 * Drives one comment thread. It loads pages of comments for a content item or for a single
 * attachment, and it routes each send to an edit, attachment-comment, reply or new-post request
 * run through QualeVioApi.run. Shared state picks the route: isEditing and commentId come from
 * onEditCommentEvent, parentComment comes from onReplyStarted, and standAlone and
 * intentAttachmentId come from the bundle in onCreateChild. The loading and noMoreComments flags
 * keep the scroll listener from firing overlapping or pointless page requests. onCreateChild must
 * run first, because it sets contentId, which the posting methods dereference with !!.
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
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.PrepareVideoUpload
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.CommentsHelper
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.comments.view.CommentsView
import com.cyvotor.android.events.CancelUploadEvent
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.EditCommentEvent
import com.cyvotor.android.events.KeyboardShowEvent
import com.cyvotor.android.events.ReplyToUserCommentFinishedEvent
import com.cyvotor.android.events.ReplyToUserCommentStartedEvent
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CommentType
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.helper.SortType
import com.cyvotor.android.library.R
import rx.Observable
import rx.Subscription
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Comment thread presenter shared by the comments screen, the activity detail, the gallery and the
 * multi-prompt screens. The request and response steps live in the helper classes of this package.
 */
class CommentsPresenter(view: CommentsView, attachmentsPresenter: AttachmentsPresenter) : BasePresenter(view) {

    val TAG = "CommentsPresenter"

    /**
     * The id of the comment being edited; it is restored from the bundle and overwritten by
     * onEditCommentEvent.
     */
    private var commentId: String? = null
    /**
     * Only onPostAttachmentCommentClicked sets this. Once it is set, editComment uses the
     * attachment-comment endpoint, and onPostComment reports posts as Gallery whenever
     * isModContent is null.
     */
    private var attachmentId: String? = null
    /**
     * The attachment from the bundle. When it is non-null, onViewActivityLayoutClicked opens the
     * gallery; together with standAlone, it also sends loading and posting to the attachment
     * thread.
     */
    var intentAttachmentId: String? = null
    var contentId: String? = null

    private var replyUserName: String? = null
    /**
     * A value of -1 means there is no target row; 0 or more makes loads and posts scroll to that
     * row.
     */
    private var positionInList = -1

    var isReplyingToUser: Boolean = false
    var isEditing: Boolean = false

    var loadActivityComments: Boolean = true
    /**
     * This becomes true once a page comes back empty, and from then on the scroll listener stops
     * asking for more.
     */
    var noMoreComments: Boolean = false
    var isCommentingEnabled: Boolean = true
    var isPrivateCommentsEnabled: Boolean = false
    var isPrivateCommentsForced: Boolean = false
    /**
     * Guards against overlapping page requests; it is cleared on both the success path and the
     * error path.
     */
    var loading: Boolean = false
    /**
     * The count behind the header title. It is seeded by setCommentsCounter and increases only for
     * new posts, never for edits.
     */
    private var commentsCounter = 0

    /** Set when a single attachment's comments are opened as their own screen. */
    private var standAlone: Boolean = false
    /**
     * Null means unknown. It decides the comment type reported to analytics after a post or edit.
     */
    private var isModContent: Boolean? = null

    var privateToast: Toast? = null
    /**
     * The server sort key sent with each page request; onOptionMenuSelected changes it.
     */
    private var currentSort: String = "date"

    val mAttachmentPresenter: AttachmentsPresenter = attachmentsPresenter

    var mView: CommentsView = view
    /**
     * When non-null, the next send becomes a reply to this comment; onReplyingDone clears it.
     */
    var parentComment: Comment? = null

    override fun onReadOnlyAccess() {
        setShowPostingLayout(false)
    }

    override fun getActionBarTitle(): String? = mView.baseActivity.resources.getString(R.string.comments_title)

    override fun onApiError(error: String) {
    }

    override fun onCreateChild(savedInstance: Bundle?) {
        contentId = savedInstance?.getString("contentId")
        // The default is true both when there is no bundle and when the key is missing.
        loadActivityComments = savedInstance?.getBoolean("loadActivityComments", true) ?: true
        replyUserName = savedInstance?.getString("userName")
        positionInList = savedInstance?.getInt("positionInList", -1) ?: -1
        commentId = savedInstance?.getString("commentId")
        // setModContent runs only when the key is present, so a missing key leaves isModContent
        // null rather than false.
        savedInstance?.takeIf { it.containsKey("isModContent") }?.let { setModContent(it.getBoolean("isModContent")) }
        // Hosts that set privacy from the activity (the detail screen) have no such extra.
        isPrivateCommentsEnabled = savedInstance?.getBoolean("privateCommentsEnabled", isPrivateCommentsEnabled) ?: isPrivateCommentsEnabled
        intentAttachmentId = savedInstance?.getString("attachmentId")
        // Without the key the screen is a normal thread and paginates; with it set, pagination is
        // off.
        standAlone = savedInstance?.getBoolean("standAlone") ?: false
        isCommentingEnabled = savedInstance?.getBoolean("isCommentingEnabled", true) ?: true
        val isPostingAttachmentEnabled = savedInstance?.getBoolean("isPostingAttachmentsToCommentsEnabled", true) ?: true
        setShowPostingLayout(isCommentingEnabled)
        mView.setShowPostCommentAttachmentView(isPostingAttachmentEnabled)
        // A standalone attachment screen loads only that attachment's comments and skips the
        // activity thread.
        if (standAlone && intentAttachmentId != null) {
            loadAttachmentComments(intentAttachmentId!!)
        } else if (loadActivityComments) {
            // Hosts without a comment list of their own (the multi-prompt screen) load nothing.
            mView.getCommentsAdapter()?.let { loadActivityComments(it, true, false) }
        }
        // Prefills "@name" with no trailing space, whereas onReplyStarted adds one.
        replyUserName?.let { mView.setCommentEditText(String.format("@%s", it)) }
        setShowPrivateComments(isPrivateCommentsEnabled)
        // The send button stays disabled until onCommentTextChanged sees non-blank text.
        mView.setEnableCommentsButton(false)

        // The listener is added on each call, so a second call would add a second listener to the
        // same list.
        setupPagination()
    }

    fun setShowPostingLayout(show: Boolean) {
        // Read-only access can hide the posting layout but never show it.
        if (!(isReadOnly && show)) {
            mView.setShowPostingLayout(show)
        }
    }

    /**
     * This only shows or hides the lock. Whether a post is private is decided by the lock's tag,
     * not by this flag.
     */
    fun setShowPrivateComments(show: Boolean) {
        isPrivateCommentsEnabled = show
        mView.getLockIcon()?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Forced private comments keep the lock closed; taps on it no longer open it.
     */
    fun setForePrivateComments(force: Boolean) {
        // Turning force off does not reopen the lock. The tag stays "locked" until a tap, which
        // becomes possible again.
        isPrivateCommentsForced = force
        if (force) {
            mView.getLockIcon()?.setImageResource(R.drawable.icon_padlock_locked)
            mView.getLockIcon()?.tag = "locked"
        }
    }

    fun setReplyEnabled(enabled: Boolean) {
        mView.getCommentsAdapter()?.isReplyingEnabled = enabled
    }

    fun setModContent(isModContent: Boolean) {
        this.isModContent = isModContent
    }

    fun setCommentsCounter(counter: Int) {
        commentsCounter = counter
    }

    /**
     * A count of 3 fills the plural format string with 3, and any positive count, 1 included, goes
     * through that string. Zero or a negative count shows the plain title.
     */
    fun setCommentsCount(number: Int) {
        if (number > 0) {
            mView.setCommentsHeaderTitle(String.format(mView.baseActivity.getString(R.string.comments_count_text_plural), number))
        } else {
            mView.setCommentsHeaderTitle(mView.baseActivity.getString(R.string.comments))
        }
    }

    fun clearComments() {
        mView.clearComments()
    }

    /**
     * While true, the progress bar stands in for the send button and the button is disabled; false
     * reverses all three.
     */
    fun onShowLoadingPostingComment(show: Boolean) {
        mView.setShowSendProgressBar(show)
        mView.setEnableCommentsButton(!show)
        mView.setShowSendButton(!show)
    }

    /**
     * Only downward scrolling can start a load, and the standalone attachment screen never
     * paginates.
     */
    private fun setupPagination() {
        mView.getCommentsRecyclerView()?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val adapter = mView.getCommentsAdapter()
                if (dy > 0 && adapter != null && !loading && !noMoreComments && !standAlone) {
                    val manager = recyclerView.layoutManager as LinearLayoutManager
                    // The next page loads once the last row is on screen.
                    if (manager.childCount + manager.findFirstVisibleItemPosition() >= manager.itemCount) {
                        // For example, with 8 rows on screen, the first visible at position 42 and
                        // 50 items in all, 8 + 42 >= 50, so the next page is requested.
                        loadActivityComments(adapter, false, false)
                    }
                }
            }
        })
    }

    private fun loadActivityComments(adapter: CommentsAdapter, isClearingPreviousLoadedComments: Boolean, isScrollingToTop: Boolean) {
        // A missing contentId only shows a toast and returns before loading is set, so pagination
        // is not blocked.
        if (this.contentId == null) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.comments_error), Toast.LENGTH_LONG).show()
            return
        }
        loading = true
        onPreLoadComments()

        // The page offset is read from adapter.itemCount, so clearing first restarts at offset 0.
        if (isClearingPreviousLoadedComments) {
            mView.getComments().clear()
            adapter.notifyDataSetChanged()
        }

        // Asks for 50 comments in the currentSort order, starting at the current item count; with
        // 50 rows loaded, the next request starts at offset 50.
        QualeVioApi.run { QualeVioApi.endpoints.getContentComments(this.contentId!!, adapter.itemCount, 50, currentSort) }.subscribe({
            val fetchedData = it.data?.comments ?: ArrayList()
            // Replies are nested under their parent comments before the page reaches the view.
            onPostComments(CommentsHelper.assignSubCommentsToParentComments(fetchedData), isScrollingToTop)

            if (fetchedData.isNotEmpty()) {
                // The scroll to positionInList is repeated after every non-empty page, including
                // the later ones.
                if (positionInList >= 0) {
                    mView.scrollToPosition(positionInList)
                }
            } else if (adapter.itemCount == 0) {
                mView.setShowEmptyView(true)
                mView.setEmptyViewText(mView.baseActivity.getString(R.string.no_comments))
            }
            // An empty page marks the end of the list.
            noMoreComments = fetchedData.isEmpty()

            FCApp.analyticsManager?.logEvent(EventDetails(EventName.LOADED_COMMENTS)
                    .withProperties(EventProperty.getLoadedCommentsProperties(it.data?.totalCommentsCount ?: 0)))
            loading = false
        }, {
            // On failure loading is cleared so a later scroll can retry, and noMoreComments keeps
            // its old value.
            it.printStackTrace()
            loading = false
            mView.setShowLoadingComments(false)
        })
    }

    fun onPostComments(comments: ArrayList<Comment>, isScrollingToTop: Boolean) {
        // A null attachment id marks these as comments of the content thread.
        onPostComments(null, comments, isScrollingToTop)
    }

    private fun onPostComments(attachmentId: String?, comments: ArrayList<Comment>, isScrollingToTop: Boolean) {
        Logger.i(TAG, String.format("onPostComments: %s", comments.size))
        mView.onCommentsLoaded(attachmentId, comments)
        mView.setShowLoadingComments(false)
        // The send button follows isCommentingEnabled here, whatever text is in the box.
        mView.setEnableCommentsButton(isCommentingEnabled)

        if (comments.isNotEmpty()) {
            mView.getCommentsAdapter()?.notifyDataSetChanged()
        }
        if (isScrollingToTop) {
            // The scroll to the top is posted 800 ms later on the current thread's Handler.
            Handler().postDelayed({ mView.scrollToPosition(0) }, 800)
        }
    }

    private fun onPreLoadComments() {
        mView.setShowLoadingComments(true)
        mView.setEnableCommentsButton(false)
    }

    /**
     * When editing, the comment is replaced in place and the counter is left alone. Otherwise the
     * comment is added, commentsCounter is incremented, and CommentPostedEvent is posted.
     */
    fun onPostComment(comment: Comment, isEditing: Boolean) {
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
        // An explicit list position wins. Otherwise a plain post scrolls to the top, while a reply
        // leaves the scroll position alone.
        if (positionInList >= 0) {
            mView.scrollToPosition(positionInList)
        } else if (!isReplyingToUser) {
            mView.scrollToPosition(0)
        }
        if (!isEditing) {
            commentsCounter++
            setCommentsCount(commentsCounter)
        }
        // Hosts that count comments themselves do it here, after the counter above.
        mView.onCommentPosted()
        mView.setEnableCommentsButton(true)
        // A known isModContent decides the type. If it is unknown, an attachment thread counts as
        // Gallery and anything else as Mod_Activity; for example, isModContent null with
        // attachmentId "12" gives Gallery.
        val commentType = if (isModContent != null) {
            if (isModContent == true) CommentType.Mod_Activity else CommentType.User_Activity
        } else if (attachmentId != null) CommentType.Gallery else CommentType.Mod_Activity
        if (!isEditing) {
            // The counts come from the current list, which already holds the new comment.
            BusProvider.post(CommentPostedEvent(contentId, CommentsHelper.getCommentsCounts(mView.getComments()), attachmentId))
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.POSTED_COMMENT)
                    .withProperties(EventProperty.getPostedCommentProperties(commentType, comment)))
        } else {
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.EDITED_COMMENT)
                    .withProperties(EventProperty.getPostedCommentProperties(commentType, comment)))
        }
    }

    fun uploadVideosIfNeeded(commentId: String, files: List<File>, totalFiles: Int) {
        // Shared with FinalizeVideoUploadRequest, which moves it on to the next file.
        val index = Ref.IntRef()
        var videoUploadStatusObs = Observable.empty<PrepareVideoUpload>()
        // Each file is mapped to a PrepareVideoUpload observable, and concatWith chains them so
        // they are subscribed one after another in file order.
        files.asSequence().map(PrepareVideoUploadMapper(commentId)).forEach { videoUploadStatusObs = videoUploadStatusObs.concatWith(it) }

        videoUploadStatusObs.subscribe({ fileUploadKey ->
            Logger.i(TAG, String.format("error: %s", fileUploadKey.error))
            // Uploads files[index] synchronously with execute(), which blocks the emitting thread.
            // The part index is shifted by totalFiles: with 2 earlier files and 3 videos, the
            // first video gets index 2 and total 5.
            val isSuccessful = RequestBodyHelper.getAwsUploadRequest(fileUploadKey, AttachmentsHelper.convertFileToMultiPartWithFileIndex(files.size + totalFiles, index.element + totalFiles, files[index.element], "file"))
                    .execute().isSuccessful
            Logger.i(TAG, String.format("isSuccessful %s", isSuccessful))
            // The finalize request receives the upload's success flag, and its handler continues
            // with commentId.
            QualeVioApi.run(FinalizeVideoUploadRequest(files, totalFiles, index, fileUploadKey, isSuccessful))
                    .subscribe(FinalizeVideoUploadHandler(this, commentId), { error -> error.printStackTrace() })
        }, {
            Logger.i(TAG, "Last Error")
            // runOnUiThread moves the view updates to the main thread, whichever thread delivers
            // the error.
            mView.baseActivity.runOnUiThread {
                onShowLoadingPostingComment(false)
                mView.setEnableCommentsButton(true)
            }
        })
    }

    private fun postActivityComment(message: String) {
        BusProvider.post(CancelUploadEvent(false))
        Logger.i(TAG, String.format("postActivityComment: id: %s, message: %s", contentId, message))
        mView.setEnableCommentsButton(false)
        onShowLoadingPostingComment(true)

        // The attachment list is copied into a new ArrayList, so later changes to the presenter's
        // list do not reach this request.
        val files = ArrayList(mAttachmentPresenter.attachments)
        val contentIdBody = RequestBodyHelper.constructResponseBodyParameter(this.contentId!!)
        val messageBody = RequestBodyHelper.constructResponseBodyParameter(message)
        // Privacy is read from the lock icon's tag, which onPrivateCommentsClicked switches.
        val isPrivate = Ref.BooleanRef().apply { element = mView.getLockIcon()?.tag == "locked" }

        QualeVioApi.run(PostActivityCommentSupplier(ref(contentIdBody), ref(messageBody), ref(contentIdBody), ref(messageBody), isPrivate, ref(files)))
                .subscribe(PostActivityCommentOnPosted(Ref.ObjectRef(), AttachmentsHelper.getNonVideoFiles(files), files, this), { it.printStackTrace() })
    }

    private fun replyComment(message: String) {
        BusProvider.post(CancelUploadEvent(false))
        mView.setEnableCommentsButton(false)
        onShowLoadingPostingComment(true)

        val files = ArrayList(mAttachmentPresenter.attachments)
        val contentIdBody = RequestBodyHelper.constructResponseBodyParameter(this.contentId!!)
        // This is reached only through onPostCommentClicked, which calls it only while
        // parentComment is set.
        val parentId = RequestBodyHelper.constructResponseBodyParameter(this.parentComment?.id.toString())
        val messageBody = RequestBodyHelper.constructResponseBodyParameter(message)
        // A reply inherits privacy from its parent rather than from the lock icon.
        val isPrivate = Ref.BooleanRef().apply { element = parentComment?.isPrivateComment == true }

        QualeVioApi.run(ReplyCommentSupplier(ref(contentIdBody), parentId, ref(messageBody), ref(contentIdBody), ref(messageBody), isPrivate, ref(files)))
                .subscribe(ReplyCommentResponseHandler(Ref.ObjectRef(), AttachmentsHelper.getNonVideoFiles(files), files, this), { it.printStackTrace() })
    }

    private fun editComment(message: String) {
        mView.setEnableCommentsButton(false)
        onShowLoadingPostingComment(true)

        // The comment edited is the one stored by onEditCommentEvent.
        val comment = ref(QualeVioApi.endpoints.editComment(contentId!!, commentId!!, message))
        if (attachmentId != null) {
            comment.element = QualeVioApi.endpoints.editContentAttachmentComment(contentId!!, attachmentId!!, commentId!!, message)
        }

        QualeVioApi.run(EditCommentSupplier(comment)).subscribe({
            Logger.i(TAG, String.format("Edited comment:%s", it.data?.comment?.id))
            // On an error response editing mode stays active so the text can be resent.
            if (!it.error) {
                onPostComment(it.data?.comment!!, true)
                toggleCommentingMode(false)
            } else {
                onShowLoadingPostingComment(false)
            }
        }, { it.printStackTrace() })
    }

    /**
     * isReplyingToUser is set before the null check, so it changes even when the view has no edit
     * text.
     */
    fun toggleCommentingMode(isCommenting: Boolean) {
        isReplyingToUser = isCommenting
        val editText = mView.getEditText() ?: return

        // The back listener receives the same mode flag, so pressing back can leave commenting
        // mode.
        editText.onBackListener = CommentingModeBackListener(isCommenting, this)
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Single-line mode is on only while commenting and is turned off again in onReplyingDone.
        editText.setSingleLine(isCommenting)
        editText.setSelection(editText.text.toString().length)
        editText.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            Logger.i(TAG, String.format("OnEditorActionListener: %s", actionId))
            // actionId is masked with IME_MASK_ACTION so that extra flag bits do not hide a Done
            // action. Done only leaves commenting mode; it does not send.
            if (actionId and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_DONE && isCommenting) {
                toggleCommentingMode(false)
            }
            true
        })
        // Leaving commenting mode clears the reply and edit state and empties the text box.
        if (!isCommenting) {
            onReplyingDone()
        }
        // Replies take their privacy from the parent comment, so the lock is hidden meanwhile.
        if (isPrivateCommentsEnabled) {
            mView.getLockIcon()?.visibility = if (isReplyingToUser) View.GONE else View.VISIBLE
        }
    }

    /**
     * Resets reply and edit state, so the next send is a top-level post.
     */
    fun onReplyingDone() {
        // isEditing is cleared along with the reply target, so onPostCommentClicked falls through
        // to a plain post.
        parentComment = null
        isEditing = false
        mView.setCommentEditText(EMPTY_TEXT)
        isReplyingToUser = false
        KeyboardHelper.hideSoftKeyboard(mView.baseActivity)
        mView.getEditText()?.setSingleLine(false)
        BusProvider.post(ReplyToUserCommentFinishedEvent())
        mView.setShowReplyingToLayout(false)
    }

    /**
     * Whitespace-only text such as "  " counts as blank, so the send button stays disabled.
     */
    fun onCommentTextChanged(text: String) {
        mView.setEnableCommentsButton(!text.isBlank())
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The keyboard reopens 500 ms after returning from another activity.
        mView.getEditText()?.let { editText ->
            editText.postDelayed({ KeyboardHelper.showKeyboard(mView.baseActivity, editText, true) }, 500)
        }
    }

    fun onViewActivityLayoutClicked() {
        if (intentAttachmentId == null) {
            val intent = Intent(mView.baseActivity, ActivityDetailActivity::class.java)
            intent.putExtra("contentId", contentId)
            mView.baseActivity.startActivity(intent)
        } else {
            val intent = Intent(mView.baseActivity, GalleryActivity::class.java)
            intent.putExtra("contentId", contentId)
            // intentAttachmentId must be a decimal integer string, because toInt throws otherwise.
            intent.putExtra("attachmentId", intentAttachmentId!!.toInt())
            intent.putExtra("position", 0)
            intent.putExtra("galleryType", "User_Activity")
            mView.baseActivity.startActivity(intent)
        }
    }

    fun onBackPressed() {
        // Back always leaves reply or edit mode, which also clears the text.
        toggleCommentingMode(false)
    }

    fun onReplyStarted(replyToUserCommentStartedEvent: ReplyToUserCommentStartedEvent) {
        parentComment = replyToUserCommentStartedEvent.parentComment
        // The reply text starts as "@name " with a trailing space, so the user can type straight
        // after it.
        mView.setCommentEditText(String.format("@%s ", replyToUserCommentStartedEvent.userName))
        toggleCommentingMode(true)
        KeyboardHelper.showKeyboard(mView.baseActivity, mView.getEditText())
        // Replaces the listener toggleCommentingMode(true) installed: here Done posts the reply.
        mView.getEditText()?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onPostCommentClicked(mView.getEditText()!!.text.toString())
            }
            true
        }
        mView.setShowReplyingToLayout(true)
        // Color.parseColor throws IllegalArgumentException if the stored theme color is not a
        // valid color string.
        mView.setReplyingToLayoutBackgroundColor(Color.parseColor(MyPreferences.themeColor))
        mView.getReplyToTextView()?.text = String.format(mView.baseActivity.getString(R.string.replying_to), parentComment?.author?.username)
        mView.getCancelReplyTextView()?.setOnClickListener {
            mView.setShowReplyingToLayout(false)
            toggleCommentingMode(false)
        }
    }

    fun onExpandClicked() {

    }

    fun onEditCommentEvent(event: EditCommentEvent) {
        Logger.i(TAG, String.format("onEditCommentEvent: %s", event.comment.id))
        // The id is stored as text for editComment; the server ids are kept as strings in this
        // presenter.
        commentId = event.comment.id.toString()
        mView.setCommentEditText(HtmlHelper.fromHtml(event.comment.message)!!)
        mView.getEditText()?.setSelection(event.comment.message!!.length)
        KeyboardHelper.showKeyboard(mView.baseActivity, mView.getEditText())
        // isEditing makes the next send an edit, and toggleCommentingMode(true) does not reset it.
        isEditing = true
        toggleCommentingMode(true)
    }

    /**
     * Returns the Subscription so the caller can cancel the load. The loaded list is always
     * scrolled to the top.
     */
    fun loadAttachmentComments(attachmentId: String): Subscription {
        Logger.i(TAG, String.format("loadAttachmentComments: %s", attachmentId))
        onPreLoadComments()
        return QualeVioApi.run(LoadAttachmentCommentsSupplier(attachmentId)).subscribe({
            onPostComments(attachmentId, it.data?.comments ?: ArrayList(), true)
        }, { it.printStackTrace() })
    }

    fun onPostAttachmentCommentClicked(message: String, attachmentId: String) {
        // The attachment id is stored before validation, so it is set even when the message is
        // empty.
        this.attachmentId = attachmentId
        if (message.isEmpty()) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.comment_message_empty), Toast.LENGTH_LONG).show()
        } else if (isEditing) {
            editComment(message)
        } else {
            postAttachmentComment(message, attachmentId)
        }
    }

    private fun postAttachmentComment(message: String, attachmentId: String) {
        Logger.i(TAG, String.format("postAttachmentComment: id: %s, message: %s", attachmentId, message))
        onShowLoadingPostingComment(true)

        val contentIdBody = RequestBodyHelper.constructResponseBodyParameter(this.contentId!!)
        val attachmentIdBody = RequestBodyHelper.constructResponseBodyParameter(attachmentId)
        val messageBody = RequestBodyHelper.constructResponseBodyParameter(message)
        // Here the attachments are converted to multipart parts directly, with no separate video
        // upload step.
        val files = AttachmentsHelper.convertFilesToMultiParts(mAttachmentPresenter.attachments)

        QualeVioApi.run(PostAttachmentCommentSupplier(ref(contentIdBody), ref(attachmentIdBody), ref(messageBody), ref(attachmentIdBody), ref(messageBody), ref(files)))
                .subscribe({ onPostComment(it.data?.comment!!, false) }, { it.printStackTrace() })
    }

    fun onOptionMenuSelected(itemId: Int) {
        // An unknown menu id returns before the analytics event and before the reload.
        when (itemId) {
            R.id.itemDate -> currentSort = "date"
            R.id.itemPopularity -> currentSort = "popularity"
            R.id.itemLikes -> currentSort = "likes"
            else -> return
        }
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.CHANGED_SORTING)
                .withProperties(EventProperty.getChangedSortingProperties(currentSort, SortType.Member_Forum)))
        // Changing the sort reloads from the first page and scrolls to the top.
        mView.getCommentsAdapter()?.let { loadActivityComments(it, true, true) }
    }

    /**
     * The same choices as the comments sorting menu, for hosts without that menu.
     */
    fun showSortDialog() {
        // The ids and labels are in the same order, so the tapped index picks the matching sort.
        val ids = intArrayOf(R.id.itemDate, R.id.itemPopularity, R.id.itemLikes)
        val labels = arrayOf(R.string.media_sort_date, R.string.media_sort_popularity, R.string.media_sort_likes)
                .map { mView.baseActivity.getString(it) }.toTypedArray()
        AlertDialog.Builder(mView.baseActivity)
                .setTitle(R.string.media_sort)
                .setItems(labels) { _, which -> onOptionMenuSelected(ids[which]) }
                .show()
    }

    fun onPrivateCommentsClicked() {
        val icon = mView.getLockIcon()
        if (isPrivateCommentsForced) return
        // Taps while the previous toast is still visible do not change the lock state.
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
        // The event is logged even when a showing toast made the tap a no-op; only a forced lock
        // returns before it.
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.TOGGLE_PRIVATE_COMMENT))
    }

    fun onKeyboardShowEvent(keyboardShowEvent: KeyboardShowEvent) {
        mView.setShowDimView(keyboardShowEvent.isKeyboardShowing)
    }

    /**
     * A missing toast or a toast with a null view counts as not showing.
     */
    val isPrivateCommentToastShowing: Boolean
        get() = privateToast?.view?.windowVisibility == View.VISIBLE

    /**
     * Empty text is rejected; otherwise edit mode takes priority, then a standalone attachment's
     * thread, then a reply when a parent is set, then a new top-level post.
     */
    fun onPostCommentClicked(message: String) {
        // Only an empty string is rejected here. Whitespace-only text gets past this check, and it
        // is blocked only through the disabled send button.
        if (message.isEmpty()) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.comment_message_empty), Toast.LENGTH_LONG).show()
        } else if (isEditing) {
            editComment(message)
        } else if (standAlone && intentAttachmentId != null) {
            onPostAttachmentCommentClicked(message, intentAttachmentId!!)
        } else if (parentComment != null) {
            replyComment(message)
        } else {
            postActivityComment(message)
        }
    }

    /**
     * Wraps any value in a Ref.ObjectRef, the holder type that the supplier and handler
     * constructors take.
     */
    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

    companion object {
        /**
         * Written into the text box to clear it after a post or when a reply ends.
         */
        const val EMPTY_TEXT = ""
    }
}
