/*
 * Shows one issue on a single screen: title, description, status, type, date, author, priority,
 * URL, alias, votes, photo attachments and a comment thread with a box for posting.
 * IssueDetailsPresenter loads the details and handles voting, editing and deleting.
 * IssuesCommentsPresenter handles posting comments and shares one AttachmentsPresenter with the
 * photo grid adapter. The activity implements three view interfaces, so the presenters push data
 * back through its setters while clicks, results and Otto bus events are passed on to them. Views
 * are bound in onCreate before either presenter starts, and the bus subscription lasts from the
 * end of onCreate until onDestroy.
 */
package com.cyvotor.android.issue_tracking

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.activity.adapter.PhotosAdapter
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.Issue
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.EditCommentEvent
import com.cyvotor.android.events.RemoveAttachmentEvent
import com.cyvotor.android.events.UploadedPhotoInActivityEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.issue_tracking.adapter.IssueCommentsAdapter
import com.cyvotor.android.issue_tracking.presenter.IssueDetailsPresenter
import com.cyvotor.android.issue_tracking.presenter.IssuesCommentsPresenter
import com.cyvotor.android.issue_tracking.view.IssueDetailsView
import com.cyvotor.android.issue_tracking.view.IssuesCommentsView
import com.cyvotor.android.library.R
import com.cyvotor.android.view.CustomEditText
import com.cyvotor.android.view.InnerGridView
import com.squareup.otto.Subscribe

/**
 * One object serves as the view for the details, attachments and comments presenters, so each
 * presenter's callbacks land on the same widgets.
 */
class IssueDetailsActivity : BaseActivity(), IssueDetailsView,
    AttachmentView, IssuesCommentsView {

    private val TAG = "IssueDetailsActivity"

    lateinit var titleTextView: TextView
    lateinit var gridView: InnerGridView
    lateinit var addMediaImageView: ImageView
    lateinit var postEditTextLayout: RelativeLayout
    lateinit var attachmentsViewLayout: AttachmentsView
    lateinit var postButton: Button
    lateinit var voteUpView: View
    lateinit var voteDownView: View
    lateinit var commentsCountText: TextView
    lateinit var mCommentsRecyclerView: RecyclerView
    lateinit var voteUpText: TextView
    lateinit var voteDownText: TextView
    lateinit var noCommentsText: TextView
    lateinit var commentsProgressBar: ProgressBar
    lateinit var editTextMessage: CustomEditText
    lateinit var statusLayout: RelativeLayout

    lateinit var statusText: TextView
    lateinit var dateText: TextView
    lateinit var issueTypeText: TextView
    lateinit var authorText: TextView
    lateinit var urlText: TextView
    lateinit var priorityText: TextView
    lateinit var urlLayout: LinearLayout
    lateinit var archiveView: View
    lateinit var aliasText: TextView

    lateinit var contentTextView: TextView
    lateinit var scrollView: NestedScrollView

    /**
     * Built during construction, before onCreate has run. Any setter that touches a lateinit view
     * throws UninitializedPropertyAccessException if it is called before the findViewById calls in
     * onCreate.
     */
    private val mPresenter = IssueDetailsPresenter(this)
    /**
     * This single instance is passed to the comments presenter and the photos adapter, and
     * getAttachmentsPresenter returns it. All three therefore share its attachment state.
     */
    private val mAttachmentsPresenter: AttachmentsPresenter = AttachmentsPresenter(this)
    /**
     * Kotlin runs property initializers in declaration order. This one needs
     * mAttachmentsPresenter, and the adapter below needs this one, so moving these declarations
     * breaks compilation.
     */
    private val mCommentsPresenter: IssuesCommentsPresenter =
        IssuesCommentsPresenter(this, mAttachmentsPresenter)
    private val mCommentsAdapter: IssueCommentsAdapter =
        IssueCommentsAdapter(this, this, mCommentsPresenter)

    /**
     * Null until onCreate creates it. Because setAttachments calls it with ?., attachments pushed
     * before then are silently dropped.
     */
    private var mPhotosAdapter: PhotosAdapter? = null
    /**
     * Starts false, so edit and delete stay hidden until the presenter calls
     * setShowEditMenu(true).
     */
    private var showEditMenu = false
    lateinit var attachmentsLayout: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_details)
        scrollView = findViewById(R.id.scrollView)
        contentTextView = findViewById(R.id.contentTextView)
        titleTextView = findViewById(R.id.titleTextView)
        gridView = findViewById(R.id.photosGridView)
        commentsCountText = findViewById(R.id.commentsCountText)
        addMediaImageView = findViewById(R.id.addMediaImageView)
        attachmentsViewLayout = findViewById(R.id.attachmentsViewLayout)
        postButton = findViewById(R.id.postButton)
        editTextMessage = findViewById(R.id.editTextMessage)
        voteUpView = findViewById(R.id.vote_up_view)
        voteDownView = findViewById(R.id.vote_down_view)
        mCommentsRecyclerView = findViewById(R.id.commentsList)
        voteUpText = findViewById(R.id.up_votes_text)
        voteDownText = findViewById(R.id.down_votes_text)
        noCommentsText = findViewById(R.id.no_comments_text)
        commentsProgressBar = findViewById(R.id.commentsProgressBar)
        statusLayout = findViewById(R.id.status_type_layout)
        statusText = findViewById(R.id.issue_status_text)
        dateText = findViewById(R.id.date_text)
        issueTypeText = findViewById(R.id.issue_type_text)
        urlLayout = findViewById(R.id.url_layout)
        authorText = findViewById(R.id.author_text)
        urlText = findViewById(R.id.url_text)
        priorityText = findViewById(R.id.priority_text)
        archiveView = findViewById(R.id.archive_view)
        postEditTextLayout = findViewById(R.id.postEditTextLayout)
        aliasText = findViewById(R.id.aliasTextView)
        // The comments list gets its adapter and a vertical linear layout manager before any
        // presenter can push comments into it.
        mCommentsRecyclerView.adapter = mCommentsAdapter
        mCommentsRecyclerView.layoutManager = LinearLayoutManager(this)
        mPhotosAdapter = PhotosAdapter(this, false, false, mAttachmentsPresenter)
        attachmentsLayout = findViewById<RelativeLayout>(R.id.attachmentsLayout)
        gridView.adapter = mPhotosAdapter
        // The adapter keeps a reference to the grid it fills.
        mPhotosAdapter?.mGridView = gridView
        // Tapping a grid item only logs its position; nothing else happens on the tap here.
        gridView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            Logger.i(TAG, "onItemClick $position")
        }
        addMediaImageView.setOnClickListener {
            mPresenter.onAddCommentsAttachmentClicked()
        }
        postButton.setOnClickListener {
            // The raw text of the message box is passed on unchanged, even when it is empty.
            mCommentsPresenter.onPostCommentClicked(editTextMessage.text.toString())
        }
        voteUpView.setOnClickListener {
            mPresenter.onUpVote()
        }
        voteDownView.setOnClickListener {
            mPresenter.onDownVote()
        }
        // On a fresh launch savedInstanceState is null, so the intent extras are used. On
        // recreation after a configuration change the saved state replaces them, even if the
        // intent still has extras.
        val bundle = if (savedInstanceState == null) intent?.extras else savedInstanceState
        mBundle = bundle
        // The comments presenter starts from the chosen bundle, while the details presenter
        // receives savedInstanceState itself, which is null on a fresh launch.
        mCommentsPresenter.onCreateChild(mBundle)
        mPresenter.onCreate(savedInstanceState)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Registering comes last, so the @Subscribe handlers only run once the views and
        // presenters are ready. Events posted before this point are not delivered here.
        BusProvider.register(this)

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the attachments presenter's PERMISSION_REQUEST_CODE is forwarded to it. Any other
            // code is handled by the superclass alone.
            AttachmentsPresenter.PERMISSION_REQUEST_CODE -> {
                mAttachmentsPresenter.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate. Without it the bus would keep delivering
        // events to a destroyed activity.
        BusProvider.unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Details are reloaded only when the edit screen returns RESULT_OK. For example, a
        // cancelled edit sends back RESULT_CANCELED and causes no reload.
        if (resultCode == Activity.RESULT_OK && requestCode == IssueDetailsPresenter.EDIT_ISSUE_ACTIVITY_CODE) {
            mPresenter.loadDetails()
        }
        // Every result, including the edit result handled above, is also passed to the presenter.
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun setTitle(title: String) {
        titleTextView.text = title
    }

    override fun setDescription(description: String) {
        contentTextView.text = description
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.menu_issue_details, menu)
        // Both items are hidden or shown by the same flag each time the menu is built, and
        // returning true lets the menu be displayed.
        menu?.findItem(R.id.item_edit)?.isVisible = showEditMenu
        menu?.findItem(R.id.item_delete)?.isVisible = showEditMenu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.i("AccountInfo", "onOptionsItemSelected")
        // Edit and delete are consumed here and handed to the presenter. Any other item, such as
        // the home/up arrow enabled in onCreate, goes to the superclass.
        return when (item.itemId) {
            R.id.item_edit -> {
                mPresenter.editIssue()
                true
            }
            R.id.item_delete -> {
                mPresenter.deleteIssue()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The comments presenter is told only after the superclass has handled the back press.
        mCommentsPresenter.onBackPressed()
    }

    override fun setAttachments(attachments: List<Attachment>) {
        // The grid adapter receives the whole list, with both flags false as in the constructor
        // call in onCreate.
        mPhotosAdapter?.setAttachments(attachments,false,false)
    }

    override fun setComments(comments: List<Comment>) {
        mCommentsAdapter?.setData(comments)
    }

    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.addAttachmentView(attachmentView)
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.removeAttachmentView(attachmentView)
    }

    override fun setShowAttachmentsView(show: Boolean) {
        attachmentsLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun setCommentsTitle(title: String) {
        commentsCountText.text = title
    }

    override fun getAttachmentsPresenter(): AttachmentsPresenter {
        return mAttachmentsPresenter
    }

    override fun setUpVotesCount(votes: Int) {
        voteUpText.text = votes.toString()
    }

    override fun setDownVotesCount(votes: Int) {
        voteDownText.text = votes.toString()
    }

    override fun setShowSendButton(show: Boolean) {
        postButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun addComment(comment: Comment?) {

    }

    override fun setShowSendProgressBar(show: Boolean) {

    }

    override fun setEnableCommentsButton(enable: Boolean) {

    }

    override fun setShowEmptyView(show: Boolean) {

    }

    override fun onCommentPosted() {
        // After a post, the comments are fetched again through the details presenter with the flag
        // true, instead of adding the new comment locally.
        mPresenter.fetchComments(true)
    }

    override fun setCommentsHeaderTitle(title: String?) {

    }

    override fun setCommentEditText(text: String?) {
        // A null value leaves the box empty, because TextView.setText treats null as an empty
        // string.
        editTextMessage.setText(text)
    }

    override fun updateComment(comment: Comment?) {

    }

    override fun removeAttachments() {
        mAttachmentsPresenter.removeAttachments()
    }

    override fun setShowNoComments(show: Boolean) {
        noCommentsText.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowLoadingComments(show: Boolean) {
        commentsProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setDate(text: String) {
        dateText.text = text
    }

    override fun setStatusText(text: String) {
        statusText.text = text
    }

    override fun setStatusColor(color: Int) {
        // Here color is a color resource id, not a color value. It is resolved with
        // ContextCompat.getColor and applied as a background tint to the status layout.
        statusLayout.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, color))
    }

    override fun setIssueType(type: String) {
        issueTypeText.text = type
    }

    override fun setShowEditMenu(show: Boolean) {
        // The value is kept and the menu built again, so the items follow it whether or not the
        // menu exists yet. The delete item always follows the same visibility as the edit item.
        showEditMenu = show
        invalidateOptionsMenu()
    }

    override fun getListComments(): RecyclerView {
        return mCommentsRecyclerView
    }

    override fun getNestedScrollView(): NestedScrollView {
        return scrollView
    }

    override fun getCommentsAdapter(): IssueCommentsAdapter {
        return mCommentsAdapter
    }

    override fun setShowURLLayout(show: Boolean) {
        urlLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setURL(value: String) {
        // The value is HTML-encoded, so markup in it appears as plain text, e.g. "a<b" becomes
        // "a&lt;b". The empty href only gives the text link styling; the click listener opens the
        // unencoded value.
        val url = "<a href=''> ${TextUtils.htmlEncode(value)} </a>"
        urlText.isClickable = true
        urlText.movementMethod = LinkMovementMethod.getInstance()
        urlText.text = Html.fromHtml(url)
        urlText.setOnClickListener { WebViewHelper.showLightWebsite(this, value) }

    }

    override fun setAuthor(author: String) {
        authorText.text = author
    }

    override fun setShowAddAttachmentsView(show: Boolean) {
        addMediaImageView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getEditText(): CustomEditText {
        return editTextMessage
    }

    override fun getCommentsPresenter(): IssuesCommentsPresenter {
        return mCommentsPresenter
    }

    override fun setPriorityScore(value: String) {
        priorityText.text = value
    }

    override fun setShowArchiveView(show: Boolean) {
        archiveView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * This switches the message box, the send button and the add-media icon together. Because
     * setShowSendButton and setShowAddAttachmentsView also change two of these views, the last
     * call made decides what shows.
     */
    override fun setShowPostComment(show: Boolean) {
        postEditTextLayout.visibility = if (show) View.VISIBLE else View.GONE
        postButton.visibility = if (show) View.VISIBLE else View.GONE
        addMediaImageView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A disabled vote view ignores clicks and is drawn at half opacity, going from 1 to 0.5, so
     * the disabled state can be seen.
     */
    override fun setEnableVoting(enable: Boolean) {
        voteUpView.isEnabled = enable
        voteDownView.isEnabled = enable
        voteDownView.alpha = if (enable) 1f else 0.5f
        voteUpView.alpha = if (enable) 1f else 0.5f
    }

    override fun setAlias(issue: Issue) {
        // The alias is placed inside an anchor with an empty href only to get link styling. Both
        // the link and the text colors come from MyPreferences.themeColor, which Color.parseColor
        // must be able to read, or it throws IllegalArgumentException.
        val url =
            "<a href=''> " + issue?.alias + " </a>"
        aliasText.text = Html.fromHtml(url)
        aliasText.setLinkTextColor(Color.parseColor(MyPreferences.themeColor))
        aliasText.setTextColor(Color.parseColor(MyPreferences.themeColor))
        // Tapping the alias copies the issue's web link to the clipboard
        aliasText.setOnClickListener {
            // The link is built on every tap from ConfigHelper.baseUrl and the captured issue's
            // project and issue ids. It therefore reflects the issue object passed to the latest
            // setAlias call.
            val urlCopy =
                ConfigHelper.baseUrl + "/member/v2/deltaTesting/tickets?id=" +
                        issue?.projectId +
                        "#ticketId=${issue?.issueId}"
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                "link",
                urlCopy
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_LONG).show()

        }

    }

    override fun setMarkerColor(color: String) {
        // Unlike setStatusColor, this takes a color string such as "#FF0000". It paints over the
        // status layout's background drawable with SRC_ATOP, so the color fills only the
        // drawable's opaque pixels.
        statusLayout.background.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Otto calls this on a RemoveAttachmentEvent only while the activity is registered. The
     * event's contents are not read; the presenter is simply told.
     */
    @Subscribe
    fun onRemoveAttachments(event: RemoveAttachmentEvent) {
        mPresenter.onRemoveAttachment()
    }

    @Subscribe
    fun onEditComment(event: EditCommentEvent) {
        // Only the event's isEditing flag is passed on, switching the presenter into or out of
        // comment edit mode.
        mPresenter.toggleEditCommentMode(event.isEditing)
    }

    @Subscribe
    fun onUploadedPhotoInActivityEvent(event: UploadedPhotoInActivityEvent) {
        // The upload state is logged and the whole event is passed to the presenter.
        Logger.i(TAG, String.format("onUploadedPhotoInActivityEvent: %s", event.isUploading))
        mPresenter.onUploadedPhotoInActivityEvent(event)
    }

    override fun onCameraPermissionRejected() {
    }

    override fun onReadFilePermissionRejected() {
    }
}
