/*
 * Runs a comment-thread screen: it binds its views, forwards clicks, text edits, menu picks,
 * activity results and event-bus messages to OldCommentsPresenter, and implements the view
 * interface so the presenter drives visibility, text and list content back through this class.
 * Attachment picking and display go through a separate AttachmentsPresenter, and the comments
 * presenter is handed that same instance. Both presenters are built with this activity before
 * onCreate runs. In onCreate the adapter exists before mPresenter.onCreate is called, and bus
 * registration comes after it and is undone in onDestroy.
 */
package com.cyvotor.android.comments

import android.app.Activity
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.comments.presenter.OldCommentsPresenter
import com.cyvotor.android.comments.view.OldCommentsView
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

class OldCommentsActivity : BaseActivity(), OldCommentsView, AttachmentView {

    val TAG = "CommentsActivity"

    /**
     * Must stay declared above mPresenter, because Kotlin runs property initializers in
     * declaration order and mPresenter's initializer reads this field.
     */
    var mAttachmentsPresenter = AttachmentsPresenter(this)

    /**
     * Gets the same AttachmentsPresenter instance the activity uses, so attachments added through
     * either one are the same state.
     */
    var mPresenter = OldCommentsPresenter(this, mAttachmentsPresenter)

    lateinit var editTextMessage: CustomEditText
    lateinit var sendProgressBar: ProgressBar
    lateinit var emptyLayoutProgressBar: AVLoadingIndicatorView
    lateinit var recyclerView: RecyclerView
    lateinit var postLayout: LinearLayout
    /**
     * Stays null until onCreate builds the adapter; most callers use ?. and do nothing before
     * then, but onDestroy and the comments property use !! and throw if it is still null.
     */
    private var mAdapter: CommentsAdapter? = null
    lateinit var viewTextView: TextView
    lateinit var attachmentsViewLayout: AttachmentsView
    lateinit var addMediaImageView: ImageView
    lateinit var emptyLayout: RelativeLayout
    lateinit var emptyTextView: TextView
    lateinit var viewActivityLayout: RelativeLayout
    lateinit var lockImageView: ImageView
    lateinit var expandImageView: ImageView
    lateinit var dimView: View
    lateinit var replyingToCommentLayout: RelativeLayout
    lateinit var replyToText: TextView
    lateinit var cancelReplyText: TextView
    lateinit var sendImageView: Button

    override fun onCameraPermissionRejected() {
        Logger.i(TAG, "onCameraPermissionRejected")
    }

    override fun onReadFilePermissionRejected() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(BASE_TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        val bundle = getBundle()
        setContentView(R.layout.comments_activity)
        editTextMessage = findViewById(R.id.editTextMessage)
        viewTextView = findViewById(R.id.viewTextView)
        recyclerView = findViewById(R.id.list)
        emptyLayoutProgressBar = findViewById(R.id.emptyLayoutProgressBar)
        postLayout = findViewById(R.id.postLayout)
        sendProgressBar = findViewById(R.id.sendProgressBar)
        attachmentsViewLayout = findViewById(R.id.attachmentsViewLayout)
        addMediaImageView = findViewById(R.id.addMediaImageView)
        emptyLayout = findViewById(R.id.emptyLayout)
        emptyTextView = findViewById(R.id.emptyTextView)
        viewActivityLayout = findViewById(R.id.viewActivityLayout)
        lockImageView = findViewById(R.id.lockImageView)
        expandImageView = findViewById(R.id.expandImageView)
        dimView = findViewById(R.id.dimView)
        replyingToCommentLayout = findViewById(R.id.replyingToCommentLayout)
        replyToText = findViewById(R.id.replyToText)
        cancelReplyText = findViewById(R.id.cancelReplyText)
        sendImageView = findViewById(R.id.sendImageView)
        // Posts whatever plain text is in the box when the button is tapped; converting with
        // toString drops any spans the text carries.
        sendImageView.setOnClickListener {
            mPresenter.onPostCommentClicked(editTextMessage.text.toString())
        }
        findViewById<ImageView>(R.id.lockImageView).setOnClickListener { mPresenter.onPrivateCommentsClicked() }
        findViewById<ImageView>(R.id.expandImageView).setOnClickListener { mPresenter.onExpandClicked() }
        // The destination is read when the tap happens, so starting a reply and then tapping
        // attaches to Reply, otherwise to Comment.
        findViewById<ImageView>(R.id.addMediaImageView).setOnClickListener { mAttachmentsPresenter.onAttachMediaClicked(if (mPresenter.isReplyingToUser) AttachmentDestination.Reply else AttachmentDestination.Comment) }
        findViewById<RelativeLayout>(R.id.viewActivityLayout).setOnClickListener { mPresenter.onViewActivityLayoutClicked() }
        mAdapter = CommentsAdapter(this, bundle, true, recyclerView)
        recyclerView.adapter = mAdapter
        // A limit of 0 for view type 0 means holders of that type are never kept in the pool, so
        // each one is built fresh instead of rebound from a recycled holder.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 0)
        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        // Runs only after every view and the adapter are assigned, so view callbacks the presenter
        // makes here reach real views and a non-null adapter.
        mPresenter.onCreate(bundle)
        // Registered after the presenter's onCreate, so the @Subscribe handlers below only forward
        // events to a presenter that has already read the bundle.
        BusProvider.register(this)
        editTextMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Fires on every change and passes the whole current text, not just the changed
                // range.
                mPresenter.onCommentTextChanged(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    override fun onBackPressed() {
        // The default back handling runs first and the presenter is told afterwards.
        super.onBackPressed()
        mPresenter.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.comments_sorting_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        mPresenter.onOptionMenuSelected(item.itemId)
        // The presenter sees every item id, but the result still comes from super, so this method
        // does not itself mark the item as handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
        // Releases the bus objects the adapter registered; the !! makes this throw if the adapter
        // was never created.
        BusProvider.clearObjects(mAdapter?.registeredBusObjects!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i(TAG, "onActivityResult")
        // Both presenters receive every result in this order; nothing here routes by requestCode.
        mPresenter.onActivityResult(requestCode, resultCode, data)
        mAttachmentsPresenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Moves the cursor to the end of the new text, for example to index 5 for a five-character
     * span, and focuses the box.
     */
    override fun setCommentEditText(text: Spanned) {
        editTextMessage.setText(text)
        editTextMessage.setSelection(text.length)
        editTextMessage.requestFocus()
    }

    /**
     * Same as the Spanned overload but for plain text.
     */
    override fun setCommentEditText(text: String) {
        editTextMessage.setText(text)
        editTextMessage.setSelection(text.length)
        editTextMessage.requestFocus()
    }

    override fun onCommentPosted() {}
    override fun setShowSendProgressBar(show: Boolean) {
        sendProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Otto handler, delivered only between BusProvider.register in onCreate and unregister in
     * onDestroy.
     */
    @Subscribe
    fun onReplyToUserCommentEventStarted(replyToUserCommentStartedEvent: ReplyToUserCommentStartedEvent) {
        mPresenter.onReplyStarted(replyToUserCommentStartedEvent)
    }

    @Subscribe
    fun onKeyboardShowEvent(keyboardShowEvent: KeyboardShowEvent) {
        mPresenter.onKeyboardShowEvent(keyboardShowEvent)
    }

    @Subscribe
    fun onDialogItemClickedEvent(event: DialogItemClickedEvent) {
        // Dialog item clicks go to the adapter rather than the presenter.
        mAdapter?.onDialogItemClickedEvent(event)
    }

    @Subscribe
    fun onEditCommentEvent(event: EditCommentEvent) {
        mPresenter.onEditCommentEvent(event)
    }

    override fun onCommentsLoaded(attachmentId: String?, comments: ArrayList<Comment>) {
        // The attachmentId argument is not used; the list is replaced with the given comments.
        mAdapter?.setData(comments, true)
    }

    override fun setViewText(text: String) {
        viewTextView.text = text
    }

    override fun addComment(comment: Comment) {
        mAdapter?.addComment(comment)
    }

    override fun scrollToPosition(position: Int) {
        // Puts the item at position at the top of the list with offset 0; a failed cast or any
        // other exception is printed and the scroll is skipped.
        try {
            val layoutManager = recyclerView.layoutManager
            (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        } catch (e: Exception) {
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

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.removeAttachmentView(attachmentView)
    }

    override fun clearAttachments() {
        attachmentsViewLayout.clearAttachments()
    }

    override fun setShowAttachmentsView(show: Boolean) {
        attachmentsViewLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowPostAttachmentView(show: Boolean) {
        // INVISIBLE keeps the icon's space in the layout, and disabling it also blocks taps while
        // hidden.
        addMediaImageView.visibility = if (show) View.VISIBLE else View.INVISIBLE
        addMediaImageView.isEnabled = show
    }

    override fun setEnableCommentsDarkTheme(enable: Boolean) {
        mAdapter?.setEnableDarkTheme(enable)
    }

    override fun setReplyTextColor(color: Int) {
        editTextMessage.setTextColor(color)
    }

    override fun setShowEmptyView(show: Boolean) {
        emptyLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setEmptyViewText(text: String) {
        emptyTextView.text = text
    }

    override fun removeAttachments() {
        mAttachmentsPresenter.removeAttachments()
    }

    override fun addAttachmentView(file: File) {
        mAttachmentsPresenter.addAttachmentView(file)
    }

    override fun getEditText(): CustomEditText {
        return editTextMessage
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

    override fun setEnableCommentsButton(enable: Boolean) {
        sendImageView.isEnabled = enable
        // A disabled send button is drawn at 40% opacity and a enabled one at full opacity.
        sendImageView.alpha = if (enable) 1.0f else 0.4f
    }

    /**
     * Hands the comments presenter, not the attachments presenter, to the base class.
     */
    override fun getPresenter(): BasePresenter = mPresenter

    override fun setShowDimView(show: Boolean) {
        dimView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clearComments() {
        mAdapter?.clearComments()
    }

    override val comments: ArrayList<Comment>
        get() = mAdapter?.content!!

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
        replyingToCommentLayout.setBackgroundColor(color)
    }

    override fun getCommentsRecyclerView(): RecyclerView {
        return recyclerView
    }

    override fun getCommentsAdapter(): CommentsAdapter? {
        return mAdapter
    }

    /**
     * Gives the presenter this activity when it needs an Activity.
     */
    override fun getActivity(): Activity {
        return this
    }
}
