/*
 * Builds and drives the detail screen for one content item: title, subtitle, description,
 * description blocks, surveys, a photo grid, rating, like and flag buttons, geo-unlock controls
 * and a comment thread with attachments. Clicks are passed to ActivityDetailPresenter,
 * CommentsPresenter or AttachmentsPresenter, and those presenters call back through the view
 * interfaces to toggle visibility and hand data to the adapters. Events from the Otto bus and from
 * local broadcasts are forwarded to the same presenters. The presenters are built with the object,
 * onCreate binds the views, runs the presenter's onCreate and then builds the adapters, and
 * onDestroy undoes the bus and broadcast registrations.
 */
package com.cyvotor.android.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PersistableBundle
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.adapter.ActivitySurveysAdapter
import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.activity.adapter.PhotosAdapter
import com.cyvotor.android.activity.presenter.ActivityDetailPresenter
import com.cyvotor.android.activity.view.ActivityDetailView
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.Survey
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.comments.view.CommentsView
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.DialogItemClickedEvent
import com.cyvotor.android.events.EditCommentEvent
import com.cyvotor.android.events.KeyboardShowEvent
import com.cyvotor.android.events.ReplyToUserCommentStartedEvent
import com.cyvotor.android.events.UploadedPhotoInActivityEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.view.CustomEditText
import com.cyvotor.android.view.InnerGridView
import com.cyvotor.android.view.RatingView
import com.squareup.otto.Subscribe

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

import java.io.File

/**
 * One object serves as ActivityDetailView, CommentsView and AttachmentView, so all three
 * presenters call the same instance and share its widgets. Many lateinit views here are set only
 * in onCreate, and reading one earlier throws UninitializedPropertyAccessException.
 */
class ActivityDetailActivity : BaseActivity(), ActivityDetailView, CommentsView, AttachmentView {
    lateinit var commentsProgressBar: ProgressBar
    lateinit var sendProgressBar: View

    lateinit var replyingToCommentLayout: RelativeLayout
    lateinit var replyToText: TextView
    lateinit var cancelReplyText: TextView
    lateinit var surveyListView: RecyclerView
    lateinit var descriptionBlockListView: RecyclerView
    lateinit var contentTextView: TextView
    lateinit var titleTextView: TextView
    lateinit var subTitleTextView: TextView
    lateinit var surveyTitleTextView: TextView
    lateinit var gridView: InnerGridView
    lateinit var progressBar: ProgressBar
    lateinit var commentsTextView: TextView
    lateinit var ratingbar: RatingView
    lateinit var geoUnlockedMessageLayout: RelativeLayout
    lateinit var geoUnlockedMessageTextView: TextView
    lateinit var surveysLayout: LinearLayout
    lateinit var mLogo: ImageView
    lateinit var postCommentToSeeCommentsLayout: RelativeLayout
    lateinit var surveysSpace: LinearLayout

    /**
     * Holds the bundle passed to onCreate, null on a first launch.
     */
    var savedInstanceState: Bundle? = null
    val TAG: String = "ActivityDetailActivity"
    /**
     * Built during construction, before onCreate, so no lateinit view is set at that point; view
     * calls from it are only usable after onCreate's lookups.
     */
    private var mPresenter: ActivityDetailPresenter = ActivityDetailPresenter(this)
    private var mSurveyAdapter: ActivitySurveysAdapter =
        ActivitySurveysAdapter(this)
    /**
     * Handed to DescriptionBlocksAdapter so a description block can ask the presenter to reload
     * the whole item.
     */
    val refreshActivity: () -> Unit = { mPresenter.loadActivity() }
    var mAttachmentsPresenter: AttachmentsPresenter = AttachmentsPresenter(this)
    /**
     * Must stay below mAttachmentsPresenter: property initializers run top to bottom, and this
     * presenter is given that instance so comments and attachments share one attachment state.
     */
    var mCommentsPresenter: CommentsPresenter = CommentsPresenter(this, mAttachmentsPresenter)
    /**
     * The three adapters are nullable because they are created in onCreate, and every use goes
     * through a safe call or !!.
     */
    private var mCommentsAdapter: CommentsAdapter? = null
    private var mPhotosAdapter: PhotosAdapter? = null
    private var mDescriptionBlocksAdapter: DescriptionBlocksAdapter? = null
    /**
     * Nullable, unlike most views, so each access uses ?. and a layout without this id just leaves
     * the listener unset.
     */
    var unlockGeoContentButton: RelativeLayout? = null
    lateinit var archivedLayout: RelativeLayout
    var flagButton: ImageView? = null
    var likeButton: ImageView? = null
    var backButton: ImageView? = null
    lateinit var postButton: Button
    lateinit var addMediaImageView: ImageView
    lateinit var postLayout: LinearLayout
    lateinit var lockImageView: ImageView
    lateinit var mCommentsRecyclerView: RecyclerView
    lateinit var editTextMessage: CustomEditText
    lateinit var scrollView: NestedScrollView
    lateinit var filesCountText: TextView
    lateinit var viewFilesLayout: RelativeLayout
    lateinit var commentsCountLayout: RelativeLayout
    lateinit var commentsSpace: LinearLayout
    lateinit var attachmentsViewLayout: AttachmentsView
    lateinit var fullProgressBarLayout: RelativeLayout
    lateinit var viewAllFilesButton: Button
    lateinit var commentsCountText: TextView



    /**
     * Binds every view by id, wires click listeners, sets up the comment list, runs the
     * presenter's onCreate, builds the photo, description-block and survey adapters, and registers
     * for broadcasts and bus events. The lookups must come before the listeners and adapters that
     * use those fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        setContentView(R.layout.detail_activity_activity)

        surveyListView = findViewById(R.id.surveysListView)
        descriptionBlockListView = findViewById(R.id.descriptionBlockListView)
        contentTextView = findViewById(R.id.contentTextView)
        titleTextView = findViewById(R.id.titleTextView)
        subTitleTextView = findViewById(R.id.subTitleTextView)
        surveyTitleTextView = findViewById(R.id.surveyTitleTextView)
        scrollView = findViewById(R.id.scrollView)
        gridView = findViewById(R.id.photosGridView)
        progressBar = findViewById(R.id.progressBar)
        commentsTextView = findViewById(R.id.commentsTextView)
        ratingbar = findViewById(R.id.ratingbar)
        geoUnlockedMessageLayout = findViewById(R.id.geoUnlockedMessageLayout)
        geoUnlockedMessageTextView =
            findViewById(R.id.geoUnlockedMessageTextView)
        surveysLayout = findViewById(R.id.surveysLayout)
        mLogo = findViewById(R.id.homeUpperLogo)
        postCommentToSeeCommentsLayout =
            findViewById(R.id.postCommentToSeeCommentsLayout)
        surveysSpace = findViewById(R.id.surveysSpace)
        archivedLayout = findViewById(R.id.archivedLayout)


        flagButton = findViewById(R.id.flagButton)
        // Each header button forwards its click to the presenter, which decides what flagging,
        // liking, going back or unlocking does.
        flagButton?.setOnClickListener { mPresenter.flagActivity() }

        likeButton = findViewById(R.id.likeButton)
        likeButton?.setOnClickListener { mPresenter.onLikeClicked() }

        backButton = findViewById(R.id.backButton)
        backButton?.setOnClickListener { mPresenter.onBackButtonClicked() }

        unlockGeoContentButton = findViewById(R.id.unlockGeoContentButton)
        unlockGeoContentButton?.setOnClickListener { mPresenter.onUnlockGeoContentClicked() }

        replyToText = findViewById(R.id.replyToText)
        cancelReplyText = findViewById(R.id.cancelReplyText)
        postButton = findViewById(R.id.postButton)
        sendProgressBar = findViewById(R.id.sendProgressBar)
        addMediaImageView =
            findViewById(R.id.addMediaImageView)
        replyingToCommentLayout =
            findViewById(R.id.replyingToCommentLayout)
        postLayout = findViewById(R.id.postLayout)
        lockImageView =
            findViewById(R.id.lockImageView)
        mCommentsRecyclerView = findViewById(R.id.commentsList)
        editTextMessage = findViewById(R.id.editTextMessage)

        commentsCountText = findViewById(R.id.commentsCountText)
        filesCountText = findViewById(R.id.filesCountText)
        viewFilesLayout = findViewById(R.id.viewFilesLayout)
        commentsCountLayout =
            findViewById(R.id.commentsCountLayout)
        commentsSpace = findViewById(R.id.commentsSpace)
        attachmentsViewLayout =
            findViewById(R.id.attachmentsViewLayout)
        commentsProgressBar = findViewById(R.id.commentsProgressBar)
        fullProgressBarLayout =
            findViewById(R.id.fullProgressBarLayout)
        viewAllFilesButton = findViewById(R.id.viewAllFilesButton)

        // The adapter gets the restored bundle, the list and the outer scroll view, so it can work
        // with the scroll position itself.
        mCommentsAdapter = CommentsAdapter(this, savedInstanceState, true, mCommentsRecyclerView, scrollView)
        mCommentsRecyclerView.setAdapter(mCommentsAdapter)
        // A max of zero for view type 0 means holders of that type are never kept for reuse, so
        // every such row that comes back on screen is created and bound again.
        mCommentsRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        val mLayoutManager = LinearLayoutManager(this)
        mCommentsRecyclerView.setLayoutManager(mLayoutManager)
        // Writes into the same restored bundle object already given to CommentsAdapter and about
        // to be given to mPresenter.onCreate; on a first launch the bundle is null and nothing is
        // written.
        savedInstanceState?.putBoolean("standAlone", false)

        postButton.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // The raw text goes to CommentsPresenter, which decides whether and how it is
                // posted.
                mCommentsPresenter.onPostCommentClicked(
                    editTextMessage.text.toString()
                )
            }
        })

        // Looks up the view again by id, the same view as addMediaImageView; the request goes to
        // the main presenter, not the attachments presenter.
        findViewById<View>(R.id.addMediaImageView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                mPresenter.onAddCommentsAttachmentClicked()
            }
        })

        findViewById<View>(R.id.lockImageView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                mCommentsPresenter.onPrivateCommentsClicked()
            }
        })

        // The sort button has no field and is used only here.
        findViewById<View>(R.id.sortButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mCommentsPresenter.showSortDialog()
            }
        })

        viewAllFilesButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mPresenter.onViewAllFilesClicked()
            }
        })

        // The photo and description-block adapters are created after this call, so they are still
        // null while it runs, and the safe calls in onAttachmentsLoaded and
        // onDescriptionBlocksLoaded do nothing until then.
        mPresenter.onCreate(savedInstanceState)

        mPhotosAdapter =
            PhotosAdapter(
                this,
                getBundle().getBoolean("isModContent"),
                false,
                mAttachmentsPresenter
            )
        mDescriptionBlocksAdapter =
            DescriptionBlocksAdapter(this, getBundle().getString("contentId"), refreshActivity)
        descriptionBlockListView.setAdapter(mDescriptionBlocksAdapter)
        surveyListView.setAdapter(mSurveyAdapter)
        gridView.setAdapter(mPhotosAdapter)
        // The adapter is also given the grid itself so it can work on the view directly.
        mPhotosAdapter?.mGridView = gridView
        gridView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            // Item clicks are only logged; any action for a photo comes from the adapter's own
            // views.
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Logger.i(TAG, "onItemClick $position")
            }
        })

        // Lets links in the description text be clicked, through CustomLinkMovementMethod.
        contentTextView.setMovementMethod(CustomLinkMovementMethod.getInstance(this@ActivityDetailActivity))

        // Four local receivers are registered by action name, and onDestroy unregisters the same
        // four. Each action string must match its sender exactly, or that receiver never fires.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mOnTwillioConnectedReceiver, IntentFilter("onTwillioConnected"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mOnTwillioDisconnectedReceiver, IntentFilter("onTwillioDisconnected"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mOnTwillioFailedToConnectReceiver, IntentFilter("onTwillioFailedToConnect"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mOnTwillioScreenSharingReceiver, IntentFilter("mOnTwillioStartedScreenSharing"))

        // From here until onDestroy this object receives @Subscribe events from the bus.
        BusProvider.register(this)
    }

    /**
     * Only results with AttachmentsPresenter's request code are forwarded; any other code stops at
     * the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == AttachmentsPresenter.PERMISSION_REQUEST_CODE) {
            mAttachmentsPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Undoes onCreate's registrations so the bus and LocalBroadcastManager stop holding and
     * calling this destroyed screen, then lets the description-block adapter stop its own work.
     */
    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(mOnTwillioConnectedReceiver)
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(mOnTwillioDisconnectedReceiver)
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(mOnTwillioFailedToConnectReceiver)
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(mOnTwillioScreenSharingReceiver)

        mDescriptionBlocksAdapter?.onStop()
    }


    /**
     * All results go to the main presenter, which picks them by request code.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun setTitle(title: String) {
        titleTextView.setText(title)
    }

    override fun setSubTitle(subTitle: String) {
        subTitleTextView.setText(subTitle)
    }

    /**
     * A null description is allowed; TextView shows it as empty text.
     */
    override fun setDescription(description: Spanned?) {
        contentTextView.setText(description)
    }

    override fun setShowDescriptionText(show: Boolean) {
        contentTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Replaces the survey list and then jumps the outer scroll view to its top edge.
     */
    override fun onActivitySurveysLoaded(surveys: ArrayList<Survey>) {
        mSurveyAdapter.setData(surveys)
        scrollView.fullScroll(View.FOCUS_UP)
    }

    override fun setShowSurveyTitle(show: Boolean) {
        surveyTitleTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowContent(show: Boolean) {
        scrollView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onAttachmentsLoaded(
        attachments: ArrayList<Attachment>,
        isPostingAttachmentEnabled: Boolean,
        isCommentingEnabled: Boolean
    ) {
        mPhotosAdapter?.setAttachments(attachments, isPostingAttachmentEnabled, isCommentingEnabled)
    }

    override fun setShowPhotosGridView(show: Boolean) {
        gridView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clearSurveys() {
        mSurveyAdapter.clearData()
    }

    override fun setShowUnlockGeoContentButton(show: Boolean) {
        unlockGeoContentButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Acts only when show is true, since a toast once shown cannot be hidden; false is a no-op.
     */
    override fun setShowCannotGeoLockContent(show: Boolean) {
        if (show) {
            Toast.makeText(this, resources.getString(R.string.cannot_unlock_geo_content), Toast.LENGTH_LONG).show()
        }
    }

    override fun setShowRating(show: Boolean) {
        ratingbar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setRatingValue(rating: Int) {
        ratingbar.setRatingValue(rating)
    }

    /**
     * Clears first so the new list replaces the old blocks instead of being added to them.
     */
    override fun onDescriptionBlocksLoaded(descriptionBlocks: ArrayList<DescriptionBlock>) {
        mDescriptionBlocksAdapter?.clearData()
        mDescriptionBlocksAdapter?.setData(descriptionBlocks)
    }

    override fun onActivityLiked(isLiked: Boolean) {
        likeButton?.setImageResource(if (isLiked) R.drawable.like_filled else R.drawable.like_default)
    }

    override fun setShowLikeButton(show: Boolean) {
        likeButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setEnableLikeButton(enabled: Boolean) {
        likeButton?.isEnabled = enabled
    }

    override fun setShowDescriptionBlocks(show: Boolean) {
        descriptionBlockListView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setGeoUnlockedText(text: String) {
        geoUnlockedMessageTextView.text = text
    }

    override fun setShowGeoUnLockedMessageLayout(show: Boolean) {
        geoUnlockedMessageLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun getRatingBar(): RatingView {
        return ratingbar
    }

    override fun scrollToTop() {
        scrollView.scrollTo(0, 0)
    }

    override fun setEnableRating(enable: Boolean) {
        ratingbar.setEnableRating(enable)
    }

    override fun setGeoUnlockButtonBackgroundColor(color: Int) {
        unlockGeoContentButton?.backgroundColor = color
    }

    /**
     * Throws NullPointerException if called before onCreate creates the photo adapter, or if the
     * adapter's content is null.
     */
    override val attachments: ArrayList<Attachment> get() {
        return mPhotosAdapter?.content!!
    }

    override fun setFlagButtonResource(resource: Int) {
        flagButton?.imageResource = resource
    }

    override fun setEnableFlagButton(enable: Boolean) {
        flagButton?.isEnabled = enable
    }

    override fun setShowFlagButton(show: Boolean) {
        flagButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The spacer and the survey section are always toggled together so no empty gap is left.
     */
    override fun setShowSurveys(show: Boolean) {
        surveysSpace.visibility = if (show) View.VISIBLE else View.GONE
        surveysLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * This overload takes a PersistableBundle, and the presenter gets both bundles to save its
     * state.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        mPresenter.onSaveInstanceState(outState, outPersistentState)
    }

    override fun setCommentsHeaderTitle(title: String) {
        commentsCountText.text = title
    }

    override fun updateComment(comment: Comment) {
        mCommentsAdapter?.updateComment(comment)
    }

    override fun getEditText(): CustomEditText {
        return editTextMessage
    }

    /**
     * Handles when the comment list is loaded
     */
    override fun onCommentsLoaded(attachmentId: String?, comments: ArrayList<Comment>) {
        mCommentsAdapter?.setData(comments, true)
    }

    override fun addComment(comment: Comment) {
        mCommentsAdapter?.addComment(comment)
    }

    /**
     * position is not used: the outer scroll view moves to the top of the comment list less 40 dp.
     * For a list top of 1200 px at density 2, 40 dp is 80 px and the target is 1120. If the
     * application is null, !! throws, the exception is caught and printed, and the view stays
     * where it is.
     */
    override fun scrollToPosition(position: Int) {
        try {
            val y = mCommentsRecyclerView.getTop() - FCApp.application?.convertDpToPixels(
                40f
            )?.toInt()!!
            scrollView.smoothScrollTo(0, y)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setShowLoadingComments(show: Boolean) {
        commentsProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Both this and setShowPostingCommentsLayout set postLayout, so whichever is called last
     * decides its visibility.
     */
    override fun setShowPostingLayout(show: Boolean) {
        postLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getLogo(): ImageView {
        return mLogo
    }

    override fun setShowPostingCommentsLayout(show: Boolean) {
        postLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowSendProgressBar(show: Boolean) {
        sendProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowSendButton(show: Boolean) {
        postButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The cursor is put after the last character and the field takes focus, so the user goes on
     * typing where the inserted text ends.
     */
    override fun setCommentEditText(text: Spanned) {
        editTextMessage.setText(text)
        editTextMessage.setSelection(text.length)
        editTextMessage.requestFocus()
    }

    override fun setCommentEditText(text: String) {
        editTextMessage.setText(text)
        editTextMessage.setSelection(text.length)
        editTextMessage.requestFocus()
    }

    override fun setShowPostCommentAttachmentView(show: Boolean) {
        // INVISIBLE keeps the icon's space in the row so the layout does not shift, and disabling
        // it stops clicks while hidden.
        addMediaImageView.visibility = if (show) View.VISIBLE else View.INVISIBLE
        addMediaImageView.isEnabled = show
    }

    override fun setShowComments(show: Boolean) {
        mCommentsRecyclerView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowFullProgressBarLayout(show: Boolean) {
        fullProgressBarLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun removeAttachments() {
        mAttachmentsPresenter.removeAttachments()
    }

    override fun setEnableCommentsButton(enable: Boolean) {
        postButton.isEnabled = enable
    }

    override fun clearComments() {
        mCommentsAdapter?.clearComments()
    }

    /**
     * Throws NullPointerException if the comments adapter or its content is null.
     */
    override fun getComments(): ArrayList<Comment> {
        return mCommentsAdapter?.content!!
    }

    override fun getLockIcon(): ImageView {
        return lockImageView
    }

    override fun setShowReplyingToLayout(show: Boolean) {
        replyingToCommentLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setReplyingToLayoutBackgroundColor(color: Int) {
        replyingToCommentLayout.backgroundColor = color
    }

    override fun getReplyToTextView(): TextView {
        return replyToText
    }

    override fun getCancelReplyTextView(): TextView {
        return cancelReplyText
    }

    override fun getCommentsRecyclerView(): RecyclerView {
        return mCommentsRecyclerView
    }

    override fun getCommentsAdapter(): CommentsAdapter? {
        return mCommentsAdapter
    }

    /**
     * Attachment chips that AttachmentsPresenter creates or removes are put into or taken out of
     * the shared AttachmentsView.
     */
    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.addAttachmentView(attachmentView)
    }

    /**
     * A no-op here; chips arrive through onAddAttachmentView instead.
     */
    override fun addAttachmentView(file: File) {
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.removeAttachmentView(attachmentView)
    }

    override fun setShowAttachmentsView(show: Boolean) {
        attachmentsViewLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Gives presenters this screen as a BaseActivity for their own calls that need an activity.
     */
    override fun getActivity(): BaseActivity {
        return this
    }

    override fun setShowViewFilesLayout(show: Boolean) {
        viewFilesLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowViewAllFilesButton(show: Boolean) {
        viewAllFilesButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setFilesTitle(title: String) {
        filesCountText.text = title
    }

    override fun getNestedScrollView(): NestedScrollView {
        return scrollView
    }

    override fun setShowPostCommentToViewCommentsView(show: Boolean) {
        postCommentToSeeCommentsLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowArchivedLayout(show: Boolean) {
        archivedLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The count header and its spacer always change together.
     */
    override fun setShowCommentsCount(show: Boolean) {
        commentsCountLayout.visibility = if (show) View.VISIBLE else View.GONE
        commentsSpace.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * These getters expose the presenters and adapters that the screen owns, so other code reaches
     * the same instances and no second copy exists.
     */
    override val commentsPresenter: CommentsPresenter get() {
        return mCommentsPresenter
    }

    override val attachmentPresenter: AttachmentsPresenter get() {
        return mAttachmentsPresenter
    }

    override val photosAdapter: PhotosAdapter? get() {
        return mPhotosAdapter
    }

    override val descriptionBlocksAdapter: DescriptionBlocksAdapter? get() {
        return mDescriptionBlocksAdapter
    }




    override fun setPostButtonColor(color: Int) {
        postButton.setTextColor(color)
    }

    override fun setViewAllFilesButtonColor(color: Int) {
        viewAllFilesButton.textColor = color
    }




    /**
     * The overrides from here down satisfy the view interfaces but do nothing on this screen, so
     * presenter calls to them have no visible effect.
     */
    override fun setCommentsButtonTitle(title: String) {
    }

    override fun setReplyTextColor(color: Int) {
    }

    override fun setViewText(text: String) {
    }

    override fun setShowEmptyView(show: Boolean) {
    }

    override fun setEmptyViewText(text: String) {

    }

    override fun setShowDimView(show: Boolean) {
    }

    override fun setEnableCommentsDarkTheme(enable: Boolean) {
    }

    override fun setCommentsButtonBackgroundColor(color: Int) {
    }

    override fun setShowViewActivityLayout(show: Boolean) {
    }

    /**
     * Always null: this screen has no expand icon, and callers must handle that.
     */
    override fun getExpandIcon(): ImageView? {
        return null
    }

    override fun setShowPhotosTitle(show: Boolean) {

    }

    override fun clearAttachments() {

    }

    override fun onRatingComplete(rating: Int) {
    }

    override fun onReadFilePermissionRejected() {
    }

    override fun onCameraPermissionRejected() {
    }

    override fun onCommentPosted() {
    }

    override fun setShowCommentsButton(show: Boolean) {
    }

    override fun setThumbnailImage(imageUri: String) {
    }

    /**
     * Reads the "sid" extra and passes it to the presenter; if the extra is missing, !! throws
     * inside onReceive.
     */
    private val mOnTwillioConnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val sid: String? = intent.getStringExtra("sid")
            Log.d("TwillioSid", "Got message: $sid")
            mPresenter.onTwillioConnected(sid!!)
        }
    }
    /**
     * The other three receivers pass no data, only telling the presenter which state was reached.
     */
    private val mOnTwillioDisconnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mPresenter.onTwillioDisconnected()
        }
    }
    private val mOnTwillioFailedToConnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mPresenter.onTwillioFailedToConnect()
        }
    }
    private val mOnTwillioScreenSharingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mPresenter.onScreenSharingStarted()
        }
    }

    @Subscribe
    fun onUploadedPhotoInActivityEvent(event: UploadedPhotoInActivityEvent) {
        Logger.i(TAG, String.format("onUploadedPhotoInActivityEvent: %s", event.isUploading))
        mPresenter.onUploadedPhotoInActivityEvent(event)
    }

    @Subscribe
    fun onCommentPostedEvent(event: CommentPostedEvent) {
        // Logs the event's comments before the presenter handles it.
        Logger.i(TAG, String.format("onCommentPostedEvent: %s", event.comments.toString()))
        mPresenter.onCommentPostedEvent(event)
    }

    @Subscribe
    fun onDeletedCommentEvent(event: DeletedCommentEvent) {
        mPresenter.onDeletedCommentEvent(event)
    }

    @Subscribe
    fun onReplyToUserCommentEventStarted(replyToUserCommentStartedEvent: ReplyToUserCommentStartedEvent) {
        mCommentsPresenter.onReplyStarted(replyToUserCommentStartedEvent)
    }

    @Subscribe
    fun onKeyboardShowEvent(keyboardShowEvent: KeyboardShowEvent) {
        mCommentsPresenter.onKeyboardShowEvent(keyboardShowEvent)
    }

    /**
     * Dialog choices go straight to the comments adapter, not through a presenter.
     */
    @Subscribe
    fun onDialogItemClickedEvent(event: DialogItemClickedEvent) {
        mCommentsAdapter?.onDialogItemClickedEvent(event)
    }

    @Subscribe
    fun onEditCommentEvent(event: EditCommentEvent) {
        mCommentsPresenter.onEditCommentEvent(event)
    }
}
