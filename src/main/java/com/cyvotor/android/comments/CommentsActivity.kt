/*
 * Shows a comment thread in a RecyclerView with a compose bar for posting or replying, and acts as
 * the passive view for a CommentsPresenter and an AttachmentsPresenter. Clicks, text edits, menu
 * choices, permission and activity results, and event bus events are forwarded to the presenters.
 * The presenters call back through the CommentsView and AttachmentView methods to toggle
 * visibility, set text and feed the CommentsAdapter. The order in onCreate matters: views are
 * bound, the adapter is created and attached, the presenter's onCreate runs, and only then is the
 * activity registered on the bus. onDestroy unregisters it and clears the adapter's bus objects.
 */
package com.cyvotor.android.comments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.comments.view.CommentsView
import com.cyvotor.android.events.DialogItemClickedEvent
import com.cyvotor.android.events.EditCommentEvent
import com.cyvotor.android.events.KeyboardShowEvent
import com.cyvotor.android.events.ReplyToUserCommentStartedEvent
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.view.CustomEditText
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView

import java.io.File

import org.jetbrains.anko.backgroundColor

/** The comments activity for a user to be able to
 *  post or reply on comments */
class CommentsActivity : BaseActivity(), CommentsView, AttachmentView {
    /* The log tag of this activity */
    val TAG = "CommentsActivity"

    /**
     * Created at construction, before onCreate. It must stay declared above mPresenter, because
     * property initializers run in textual order and the mPresenter initializer reads this field.
     */
    var mAttachmentsPresenter: AttachmentsPresenter = AttachmentsPresenter(this)

    /* The presenter of this activity */
    var mPresenter = CommentsPresenter(this, this.mAttachmentsPresenter)

    /* The adapter of the recycler view containing the comments */
    private var mAdapter: CommentsAdapter? = null

    /**
     * These views are bound in onCreate right after setContentView. Reading any of them earlier
     * throws UninitializedPropertyAccessException, so presenter callbacks that touch them must not
     * run before binding finishes.
     */
    lateinit var editTextMessage: CustomEditText
    lateinit var viewTextView: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var emptyLayoutProgressBar: AVLoadingIndicatorView
    lateinit var postLayout : LinearLayout
    lateinit var sendProgressBar : ProgressBar
    lateinit var attachmentsViewLayout : AttachmentsView
    lateinit var addMediaImageView : ImageView
    lateinit var emptyLayout: RelativeLayout
    lateinit var emptyTextView : TextView
    lateinit var viewActivityLayout: RelativeLayout
    lateinit var lockImageView: ImageView
    lateinit var expandImageView: ImageView
    lateinit var dimView: View
    lateinit var replyingToCommentLayout: RelativeLayout
    lateinit var replyToText : TextView
    lateinit var cancelReplyText: TextView
    lateinit var sendImageView: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(BASE_TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        // Read once and shared: the same bundle goes to the adapter and to the presenter's
        // onCreate.
        val bundle = getBundle()

        setContentView(R.layout.comments_activity)

        editTextMessage = findViewById(R.id.editTextMessage) as CustomEditText
        viewTextView = findViewById(R.id.viewTextView) as TextView
        recyclerView = findViewById(R.id.list) as RecyclerView
        emptyLayoutProgressBar = findViewById(R.id.emptyLayoutProgressBar) as AVLoadingIndicatorView
        postLayout = findViewById(R.id.postLayout) as LinearLayout
        sendProgressBar = findViewById(R.id.sendProgressBar) as ProgressBar
        attachmentsViewLayout = findViewById(R.id.attachmentsViewLayout) as AttachmentsView
        addMediaImageView = findViewById(R.id.addMediaImageView) as ImageView
        emptyLayout = findViewById(R.id.emptyLayout) as RelativeLayout
        emptyTextView = findViewById(R.id.emptyTextView) as TextView
        viewActivityLayout = findViewById(R.id.viewActivityLayout) as RelativeLayout
        lockImageView = findViewById(R.id.lockImageView) as ImageView
        expandImageView = findViewById(R.id.expandImageView) as ImageView
        dimView = findViewById(R.id.dimView)
        replyingToCommentLayout = findViewById(R.id.replyingToCommentLayout) as RelativeLayout
        replyToText = findViewById(R.id.replyToText) as TextView
        cancelReplyText = findViewById(R.id.cancelReplyText) as TextView
        sendImageView = findViewById(R.id.sendImageView) as Button
        // The send button passes the current text as a plain String, so any spans in the field are
        // dropped; the presenter decides what is posted.
        sendImageView.setOnClickListener { mPresenter.onPostCommentClicked(editTextMessage.text.toString()) }
        // The lock and expand listeners are attached to views looked up again by id, which are the
        // same views held in lockImageView and expandImageView.
        findViewById<View>(R.id.lockImageView).setOnClickListener { mPresenter.onPrivateCommentsClicked() }
        findViewById<View>(R.id.expandImageView).setOnClickListener { mPresenter.onExpandClicked() }
        findViewById<View>(R.id.addMediaImageView).setOnClickListener {
            // The destination is chosen when the click happens: while the presenter reports that a
            // reply to a user is in progress, media goes to Reply, otherwise to Comment.
            mAttachmentsPresenter.onAttachMediaClicked(if (mPresenter.isReplyingToUser) {
                AttachmentDestination.Reply
            } else {
                AttachmentDestination.Comment
            })
        }
        findViewById<View>(R.id.viewActivityLayout).setOnClickListener { mPresenter.onViewActivityLayoutClicked() }

        mAdapter = CommentsAdapter(this, bundle, isReplyingEnabled = true, recyclerView = recyclerView)
        recyclerView.adapter = mAdapter
        // A pool size of zero for view type 0 stops rows of that type from being reused after they
        // scroll away, so each one gets a fresh holder.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 0)
        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        // Runs after the adapter is attached, so callbacks such as onCommentsLoaded or
        // clearComments that it may trigger find a non-null mAdapter.
        mPresenter.onCreate(bundle)

        // The @Subscribe methods below only receive bus events from this point on, which is after
        // the presenter has been set up.
        BusProvider.register(this)

        editTextMessage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Fires on every edit, including the programmatic setText in setCommentEditText,
                // so the presenter also sees text that it set itself.
                mPresenter.onCommentTextChanged(p0.toString())
            }

            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the attachments presenter's PERMISSION_REQUEST_CODE is forwarded to it. Other codes
        // reach super alone.
        if (requestCode == AttachmentsPresenter.PERMISSION_REQUEST_CODE) {
            mAttachmentsPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * super runs first, so the default back handling happens before the presenter is told.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        mPresenter.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.comments_sorting_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The presenter receives the raw item id from the sorting menu. The return value still
        // comes from super, so this method does not itself mark the item as handled.
        mPresenter.onOptionMenuSelected(item.itemId)
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
        // The !! requires the adapter created in onCreate; it throws if mAdapter is null.
        BusProvider.clearObjects(mAdapter?.registeredBusObjects!!)
    }

    override fun onReadFilePermissionRejected() {
        // do nothing
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i(TAG, "onActivityResult")
        // Every result goes to both presenters, the comments presenter first and then the
        // attachments presenter.
        mPresenter.onActivityResult(requestCode, resultCode, data)
        mAttachmentsPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun setCommentEditText(text: Spanned) {
        editTextMessage.setText(text)
        // Puts the cursor at the end of the new text, so a 5-character mention leaves the cursor
        // at index 5, ready for typing.
        editTextMessage.setSelection(text.length)
        editTextMessage.requestFocus()
    }

    override fun setCommentEditText(text: String) {
        editTextMessage.setText(text)
        editTextMessage.setSelection(text.length)
        editTextMessage.requestFocus()
    }

    override fun setShowSendProgressBar(show: Boolean) {
        sendProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Called by the presenter once comments are fetched.
     */
    override fun onCommentsLoaded(attachmentId: String?, comments: ArrayList<Comment>) {
        // attachmentId is set for a standalone attachment thread, so its rows use the attachment
        // comment endpoints. The adapter is always notified of the change.
        mAdapter?.setData(attachmentId, comments, true)
    }

    override fun setViewText(text: String) {
        viewTextView.text = text
    }

    override fun onCameraPermissionRejected() {
        Logger.i(TAG, "onCameraPermissionRejected")
    }

    override fun addComment(comment: Comment) {
        mAdapter?.addComment(comment)
    }

    override fun scrollToPosition(position: Int) {
        // An offset of 0 aligns the target row with the top of the list rather than merely
        // bringing it into view.
        try {
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        } catch (e: Exception) {
            // Any failure here, such as the layout manager not being a LinearLayoutManager, is
            // printed and ignored, so the list simply stays where it was.
            e.printStackTrace()
        }
    }

    override fun setShowLoadingComments(show: Boolean) {
        emptyLayoutProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowPostingLayout(show: Boolean) {
        postLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowSendButton(show: Boolean) {
        sendImageView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onAddAttachmentView(attachment: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.addAttachmentView(attachment)
    }

    override fun onCommentPosted() {
        // do nothing
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.removeAttachmentView(attachmentView)
    }

    override fun clearAttachments() {
        attachmentsViewLayout.clearAttachments()
    }

    override fun setShowAttachmentsView(show: Boolean) {
        attachmentsViewLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowPostCommentAttachmentView(show: Boolean) {
        // INVISIBLE rather than GONE keeps the icon's space, so the compose bar does not shift.
        // Disabling it as well means the hidden icon cannot take clicks.
        addMediaImageView.visibility = if (show) View.VISIBLE else View.INVISIBLE
        addMediaImageView.isEnabled = show
    }

    override fun setEnableCommentsDarkTheme(enable: Boolean) {
        mAdapter?.setEnableDarkTheme(enable)
    }

    override fun setReplyTextColor(color: Int) {
        editTextMessage.setTextColor(color)
    }

    override fun setCommentsHeaderTitle(title: String) {
        // do nothing!
    }

    override fun setShowCommentsCount(show: Boolean) {
        // do nothing!
    }

    override fun setShowEmptyView(show: Boolean) {
        emptyLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setEmptyViewText(text: String) {
        emptyTextView.text = text
    }

    override fun removeAttachments() {
        // Delegates to the attachments presenter, which then calls back through
        // onRemoveAttachmentView or clearAttachments to update the strip.
        mAttachmentsPresenter.removeAttachments()
    }

    override fun addAttachmentView(file: File) {
        // Takes the same route through the attachments presenter, ending in onAddAttachmentView.
        mAttachmentsPresenter.addAttachmentView(file)
    }

    override fun getEditText(): CustomEditText {
        return editTextMessage
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Passes key events through unchanged.
        return super.dispatchKeyEvent(event)
    }

    override fun setEnableCommentsButton(enable: Boolean) {
        sendImageView.isEnabled = enable
        // A disabled send button stays visible but is drawn at 40% opacity, which marks it as
        // unavailable.
        sendImageView.alpha = if (enable) {
            1.0f
        } else {
            0.4f
        }
    }

    override fun getPresenter(): BasePresenter {
        // Returns the comments presenter only; the attachments presenter is reached through
        // mAttachmentsPresenter.
        return mPresenter
    }

    override fun setShowDimView(show: Boolean) {
        dimView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clearComments() {
        mAdapter?.clearComments()
    }

    override fun getNestedScrollView(): NestedScrollView? {
        // Always null here, since the comments scroll inside the RecyclerView rather than a
        // NestedScrollView.
        return null
    }

    override fun getComments(): ArrayList<Comment> {
        // Returns the adapter's own content list, not a copy made here. The !! throws if the
        // adapter has not been created.
        return mAdapter?.content!!
    }

    override fun setShowViewActivityLayout(show: Boolean) {
        viewActivityLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun updateComment(comment: Comment) {
        mAdapter?.updateComment(comment)
    }

    override fun getReplyToTextView(): TextView {
        return replyToText
    }

    override fun getCancelReplyTextView(): TextView {
        return cancelReplyText
    }

    override fun getExpandIcon(): ImageView {
        return expandImageView
    }

    override fun getLockIcon(): ImageView {
        return lockImageView
    }

    override fun setShowReplyingToLayout(show: Boolean) {
        replyingToCommentLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setReplyingToLayoutBackgroundColor(color: Int) {
        // The colour is an int colour value, which replaces the layout's background.
        replyingToCommentLayout.backgroundColor = color
    }

    override fun getCommentsRecyclerView(): RecyclerView {
        return recyclerView
    }

    override fun getCommentsAdapter(): CommentsAdapter? {
        return mAdapter
    }

    override fun getActivity(): BaseActivity {
        return this
    }

    @Subscribe
    fun onReplyToUserCommentEventStarted(replyToUserCommentStartedEvent: ReplyToUserCommentStartedEvent) {
        // Events arrive over the bus once the activity is registered in onCreate, and stop after
        // onDestroy unregisters it.
        mPresenter.onReplyStarted(replyToUserCommentStartedEvent)
    }

    @Subscribe
    fun onKeyboardShowEvent(keyboardShowEvent: KeyboardShowEvent) {
        mPresenter.onKeyboardShowEvent(keyboardShowEvent)
    }

    @Subscribe
    fun onDialogItemClickedEvent(event: DialogItemClickedEvent) {
        // Dialog item clicks go straight to the adapter rather than through the presenter.
        mAdapter?.onDialogItemClickedEvent(event)
    }

    @Subscribe
    fun onEditCommentEvent(event: EditCommentEvent) {
        // Edit requests are handed to the presenter, which can then fill the compose field through
        // setCommentEditText.
        mPresenter.onEditCommentEvent(event)
    }
}
