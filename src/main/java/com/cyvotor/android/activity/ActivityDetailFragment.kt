/*
 * Shows one activity's detail screen, with its title, description, description blocks, photo grid,
 * surveys, rating, like and flag buttons, geo-unlock controls and a comment thread with
 * attachments. The fragment is the view for three presenters: the detail presenter loads the
 * content, and the comments and attachments presenters drive posting. The attachments presenter is
 * built first so it can be handed to the comments presenter. onCreateView binds views, builds
 * adapters and wires clicks to the presenters. It then registers four local broadcast receivers
 * and this fragment on the Otto bus, and onDestroyView undoes each of these. The presenters call
 * back through the view-interface methods below, which set text or visibility or pass data to
 * adapters. Between onResume and onPause a separate bus listener reloads the activity whenever an
 * upload finishes.
 */
package com.cyvotor.android.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.Survey
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.comments.view.CommentsView
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.DialogItemClickedEvent
import com.cyvotor.android.events.DoneUploadingEvent
import com.cyvotor.android.events.EditCommentEvent
import com.cyvotor.android.events.KeyboardShowEvent
import com.cyvotor.android.events.ReplyToUserCommentStartedEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.view.CustomEditText
import com.cyvotor.android.view.RatingView
import com.squareup.otto.Subscribe

import java.io.File

/**
 * The detail screen to display the details of an activity.
 */
class ActivityDetailFragment : BaseFragment(), com.cyvotor.android.activity.view.ActivityDetailView, CommentsView, AttachmentView {
    /**
     * @invisible
     */
    lateinit var  mCommentsRecyclerView :RecyclerView
    /**
     * @invisible
     */
    lateinit var  commentsProgressBar:ProgressBar
    /**
     * @invisible
     */
    lateinit var  fullProgressBarLayout:RelativeLayout
    /**
     * @invisible
     */
    lateinit var  titleTextView :TextView

    /**
     * @invisible
     */
    private var mCommentsAdapter: CommentsAdapter? = null

    /**
     * @invisible
     */
    private var mPhotosAdapter: PhotosAdapter? = null

    /**
     * @invisible
     */
    private var mDescriptionBlocksAdapter: DescriptionBlocksAdapter? = null

    /**
     * @invisible
     */
    private val mPresenter = ActivityDetailPresenter(this)

    /**
     * @invisible
     */
    val TAG = "ActivityDetailActivity"

    /**
     * @invisible
     */
    private val mSurveyAdapter by lazy { ActivitySurveysAdapter(baseActivity) }


    /**
     * @invisible
     */
    val refreshActivity = { -> mPresenter.loadActivity() }

    /**
     * comments layout
     */
    lateinit var  addMediaImageView:ImageView
    /**
     * comments layout
     */
    lateinit var  commentsTextView:TextView

    /**
     * @invisible
     */
    lateinit var  contentTextView:TextView

    /**
     * @invisible
     */
    lateinit var  descriptionBlockListView:RecyclerView

    /**
     * comments layout
     */
    lateinit var  editTextMessage:CustomEditText

    /**
     * Nullable, unlike most view fields, so every use goes through ?. and a layout without this id
     * leaves the flag features as no-ops.
     */
    var flagButton :ImageView? = null

    /**
     * Gets a click listener in onCreateView, but the same view is then set to GONE there.
     */
    var backButton :ImageView? = null

    /**
     * Like the other lateinit views, reading this before onCreateView assigns it throws
     * UninitializedPropertyAccessException, so presenter callbacks that touch views must come
     * after inflation.
     */
    lateinit var  gridView:com.cyvotor.android.view.InnerGridView

    /**
     * Nullable, so the like callbacks below quietly do nothing when the layout has no likeButton.
     */
    var likeButton :ImageView? = null

    /**
     * comments layout
     */
    lateinit var  lockImageView:ImageView

    /**
     * Found by the id homeUpperLogo and handed out through getLogo.
     */
    lateinit var  mLogo:ImageView

    /**
     * comments layout
     */
    lateinit var  postButton:Button

    /**
     * comments layout
     */
    lateinit var  postCommentToSeeCommentsLayout:RelativeLayout

    /**
     * comments layout
     */
    lateinit var  postLayout:LinearLayout

    /**
     * @invisible
     */
    lateinit var  progressBar:ProgressBar

    /**
     * Handed to the presenter through getRatingBar, so the presenter can work on the same
     * RatingView that setShowRating and setRatingValue change.
     */
    lateinit var  ratingbar:RatingView

    /**
     * comments layout
     */
    lateinit var  replyToText:TextView

    /**
     * comments layout
     */
    lateinit var  replyingToCommentLayout:RelativeLayout

    /**
     * @invisible
     */
    var savedInstanceState: Bundle? = null

    /**
     * This one scroll view is shared by the comments adapter (passed in at construction),
     * getNestedScrollView, scrollToTop, scrollToPosition and onActivitySurveysLoaded.
     */
    lateinit var  scrollView:NestedScrollView

    /**
     * comments layout
     */
    lateinit var  sendProgressBar:View

    /**
     * Set only through setSubTitle.
     */
    lateinit var  subTitleTextView:TextView
    /**
     * @invisible
     */
    var unlockGeoContentButton :RelativeLayout? = null

    /**
     * Its adapter is the lazy mSurveyAdapter, which is first created when onCreateView assigns it,
     * so baseActivity is already attached at that point.
     */
    lateinit var  surveyListView:RecyclerView

    lateinit var  surveyTitleTextView: TextView

    /**
     * Shown or hidden only by setShowArchivedLayout.
     */
    lateinit var  archivedLayout:RelativeLayout
    /**
     * comments layout
     */
    lateinit var  attachmentsViewLayout: AttachmentsView

    /**
     * Its text is set on geoUnlockedMessageTextView, and setShowGeoUnLockedMessageLayout toggles
     * it.
     */
    lateinit var  geoUnlockedMessageLayout: RelativeLayout

    lateinit var  geoUnlockedMessageTextView:TextView

    /**
     * A click is passed to the detail presenter's onViewAllFilesClicked; its visibility and text
     * color are set by the presenter.
     */
    lateinit var  viewAllFilesButton: Button

    lateinit var  surveysLayout: LinearLayout

    /**
     * Wraps the files section that setShowViewFilesLayout hides; filesCountText inside it takes
     * setFilesTitle.
     */
    lateinit var  viewFilesLayout: RelativeLayout

    /**
     * comments layout
     */
    lateinit var  commentsCountLayout:RelativeLayout

    /**
     * comments layout
     */
    lateinit var  commentsSpace:LinearLayout

    /**
     * A spacer that setShowSurveys always toggles together with surveysLayout, so the gap never
     * shows without its section.
     */
    lateinit var  surveysSpace:LinearLayout

    /**
     * @invisible
     */
    lateinit var   commentsCountText:TextView

    /**
     * @invisible
     */
    lateinit var  filesCountText:TextView
    /**
     * comments layout
     */
    lateinit var  cancelReplyText:TextView

    /**
     * comments layout
     */
    var mAttachmentsPresenter: AttachmentsPresenter = AttachmentsPresenter(this)

    /**
     * comments layout
     */
    var mCommentsPresenter: CommentsPresenter = CommentsPresenter(this, mAttachmentsPresenter)

    /**
     * @invisible
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        var view = inflater.inflate(R.layout.detail_activity_activity, container, false)!!

        // initialize views
        surveyListView = view.findViewById(R.id.surveysListView)
        descriptionBlockListView = view.findViewById(R.id.descriptionBlockListView)
        contentTextView = view.findViewById(R.id.contentTextView)
        titleTextView = view.findViewById(R.id.titleTextView)
        subTitleTextView = view.findViewById(R.id.subTitleTextView)
        surveyTitleTextView = view.findViewById(R.id.surveyTitleTextView)
        scrollView = view.findViewById(R.id.scrollView)
        gridView = view.findViewById(R.id.photosGridView)
        progressBar = view.findViewById(R.id.progressBar)
        commentsTextView = view.findViewById(R.id.commentsTextView)
        ratingbar = view.findViewById(R.id.ratingbar)
        geoUnlockedMessageLayout = view.findViewById(R.id.geoUnlockedMessageLayout)
        geoUnlockedMessageTextView = view.findViewById(R.id.geoUnlockedMessageTextView)
        surveysLayout = view.findViewById(R.id.surveysLayout)
        mLogo = view.findViewById(R.id.homeUpperLogo)
        postCommentToSeeCommentsLayout = view.findViewById(R.id.postCommentToSeeCommentsLayout)
        surveysSpace = view.findViewById(R.id.surveysSpace)
        archivedLayout = view.findViewById(R.id.archivedLayout)
        flagButton = view.findViewById(R.id.flagButton)
        flagButton?.setOnClickListener {
            mPresenter.flagActivity()
        }
        likeButton = view.findViewById(R.id.likeButton)
        likeButton?.setOnClickListener {
            mPresenter.onLikeClicked()
        }
        backButton = view.findViewById(R.id.backButton)
        backButton?.setOnClickListener {
            mPresenter.onBackButtonClicked()
        }
        unlockGeoContentButton = view.findViewById(R.id.unlockGeoContentButton)
        unlockGeoContentButton?.setOnClickListener {
            mPresenter.onUnlockGeoContentClicked()
        }
        // The top bar and back button are hidden on this screen even though listeners are attached
        // to them.
        view.findViewById<View>(R.id.topBar).visibility = View.GONE
        view.findViewById<View>(R.id.backButton).visibility = View.GONE
        replyToText = view.findViewById(R.id.replyToText)
        cancelReplyText = view.findViewById(R.id.cancelReplyText)
        postButton = view.findViewById(R.id.postButton)
        sendProgressBar = view.findViewById(R.id.sendProgressBar)
        addMediaImageView = view.findViewById(R.id.addMediaImageView)
        replyingToCommentLayout = view.findViewById(R.id.replyingToCommentLayout)
        postLayout = view.findViewById(R.id.postLayout)
        lockImageView = view.findViewById(R.id.lockImageView)
        mCommentsRecyclerView = view.findViewById(R.id.commentsList)
        editTextMessage = view.findViewById(R.id.editTextMessage)
        commentsCountText = view.findViewById(R.id.commentsCountText)
        filesCountText = view.findViewById(R.id.filesCountText)
        viewFilesLayout = view.findViewById(R.id.viewFilesLayout)
        commentsCountLayout = view.findViewById(R.id.commentsCountLayout)
        commentsSpace = view.findViewById(R.id.commentsSpace)
        attachmentsViewLayout = view.findViewById(R.id.attachmentsViewLayout)
        commentsProgressBar = view.findViewById(R.id.commentsProgressBar)
        fullProgressBarLayout = view.findViewById(R.id.fullProgressBarLayout)
        viewAllFilesButton = view.findViewById(R.id.viewAllFilesButton)

        // Init the adapter
        mCommentsAdapter = CommentsAdapter(baseActivity , savedInstanceState, true, mCommentsRecyclerView,scrollView)
        mCommentsRecyclerView.adapter = mCommentsAdapter
        // Sets a pool size of zero for view type 0. Comment rows of that type are then dropped
        // when scrapped rather than kept for reuse, and new rows are inflated as needed.
        mCommentsRecyclerView.recycledViewPool.setMaxRecycledViews(0, 0)
        var layoutManager = LinearLayoutManager(baseActivity)
        mCommentsRecyclerView.layoutManager = layoutManager

        // The flag is written only when restoring, and before mPresenter.onCreate, so the
        // presenter reads standAlone as false. On a first creation the bundle is null and is
        // passed as it is.
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("standAlone", false)
        }

        // attach listeners
        postButton.setOnClickListener {
            // Only the current text is sent; the comments presenter decides what posting does,
            // including any attachments from the shared attachments presenter.
            mCommentsPresenter.onPostCommentClicked(editTextMessage.text.toString())

        }
        // The add-media tap goes to the detail presenter, not the comments presenter, even though
        // it belongs to the comment box.
        view.findViewById<View>(R.id.addMediaImageView).setOnClickListener {
            mPresenter.onAddCommentsAttachmentClicked()
        }
        view.findViewById<View>(R.id.lockImageView).setOnClickListener {
            mCommentsPresenter.onPrivateCommentsClicked()
        }
        // The sort button is looked up only here and not kept in a field; its dialog is run by the
        // comments presenter.
        view.findViewById<View>(R.id.sortButton).setOnClickListener {
            mCommentsPresenter.showSortDialog()
        }
        this.viewAllFilesButton.setOnClickListener {
            mPresenter.onViewAllFilesClicked()
        }
        // Runs before the photos and description-block adapters exist. Any synchronous
        // onAttachmentsLoaded or onDescriptionBlocksLoaded callback from here is dropped by the ?.
        // calls on still-null adapters.
        mPresenter.onCreate(savedInstanceState)

        // If mBundle is null, null is passed for the moderation flag; if the key is missing,
        // getBoolean yields false.
        mPhotosAdapter = PhotosAdapter(baseActivity, baseActivity.mBundle?.getBoolean("isModContent"), false, mAttachmentsPresenter)
        // refreshActivity lets the adapter ask the presenter to reload the whole activity, the
        // same call a DoneUploadingEvent makes.
        mDescriptionBlocksAdapter = DescriptionBlocksAdapter(baseActivity, baseActivity.mBundle?.getString("contentId"), refreshActivity)
        descriptionBlockListView.adapter = mDescriptionBlocksAdapter
        surveyListView.adapter = mSurveyAdapter
        gridView.adapter = mPhotosAdapter
        // The adapter keeps a reference to the grid it fills.
        mPhotosAdapter?.mGridView = gridView
        // Grid item clicks are only logged here; any real tap handling has to come from the
        // adapter's own views.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, itemView, position, id ->
            Logger.i(TAG, "onItemClick " + position)
        }
        // Makes links in the description respond to taps through the app's own movement method.
        contentTextView.movementMethod = CustomLinkMovementMethod.getInstance(baseActivity)

        // Register broadcast receiver
        LocalBroadcastManager.getInstance(baseActivity).registerReceiver(mOnTwillioConnectedReceiver, IntentFilter("onTwillioConnected"))
        LocalBroadcastManager.getInstance(baseActivity).registerReceiver(mOnTwillioDisconnectedReceiver, IntentFilter("onTwillioDisconnected"))
        LocalBroadcastManager.getInstance(baseActivity).registerReceiver(mOnTwillioFailedToConnectReceiver, IntentFilter("onTwillioFailedToConnect"))
        LocalBroadcastManager.getInstance(baseActivity).registerReceiver(mOnTwillioScreenSharingReceiver, IntentFilter("mOnTwillioStartedScreenSharing"))

        // Registers this fragment on the bus. The matching unregister is in onDestroyView, and the
        // two calls must stay paired.
        BusProvider.register(this)

        // Called last, after the view tree and registrations exist.
        mPresenter.setShowActionBar(false)
        return view
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the attachments presenter's PERMISSION_REQUEST_CODE is forwarded to it. Other codes
        // go only to the base implementation.
        if (requestCode == AttachmentsPresenter.PERMISSION_REQUEST_CODE) {
            mAttachmentsPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Every registration made in onCreateView is undone here, so a new onCreateView can register
     * again without duplicates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        BusProvider.unregister(this)
        // The same receiver instances must be passed as at registration. baseActivity is still
        // attached in onDestroyView, so requireActivity does not throw here.
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(mOnTwillioConnectedReceiver)
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(mOnTwillioDisconnectedReceiver)
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(mOnTwillioFailedToConnectReceiver)
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(mOnTwillioScreenSharingReceiver)
        // The description blocks adapter is stopped only when the fragment's view is destroyed,
        // not on pause.
        mDescriptionBlocksAdapter?.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on unfiltered; the presenter decides which request codes it
        // handles.
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Methods like this one exist only to satisfy the view interfaces, and a call to any of them
     * has no effect on this screen.
     */
    override fun addAttachmentView(file: File) {
        // not needed.
    }

    override fun navigateToActivity(intent: Intent) {
        //Not needed
    }

    override fun setEmptyViewText(text: String) {
        //not needed
    }

    override fun setViewText(text: String) {
        //not needed
    }

    /**
     * API errors reported to this view are not shown to the user here.
     */
    override fun onApiError(message: String?) {
        // empty
    }

    override fun onCameraPermissionRejected() {
        //not needed
    }

    override fun onCommentPosted() {
        //not needed
    }

    override fun onReadFilePermissionRejected() {
        //not needed
    }

    override fun onRatingComplete(rating: Int) {
        //not needed
    }

    override fun setCommentsButtonBackgroundColor(color: Int) {
        //not needed
    }

    override fun setCommentsButtonTitle(title: String) {
        //not needed
    }

    override fun setEnableCommentsDarkTheme(enable: Boolean) {
        //not needed
    }

    override fun setReplyTextColor(color: Int) {
        //not needed
    }

    /**
     * A presenter call that reaches this view method, such as from setShowActionBar(false) in
     * onCreateView, changes nothing here.
     */
    override fun setShowActionBar(show: Boolean) {
        // not needed
    }

    override fun setShowCommentsButton(show: Boolean) {
        //not needed
    }

    override fun setShowEmptyView(show: Boolean) {
        //not needed
    }


    override fun setShowViewActivityLayout(show: Boolean) {
        //not needed

    }

    override fun setThumbnailImage(imageUri: String) {
        //not needed
    }

    override fun setShowPhotosTitle(show: Boolean) {

        // not needed
    }

    override fun setTitle(title: String) {
        titleTextView.text = title
    }

    override fun setSubTitle(subTitle: String) {
        subTitleTextView.text = subTitle
    }

    override fun setDescription(description: Spanned?) {
        contentTextView.text = description
    }

    override fun setShowDescriptionText(show: Boolean) {
        // Like most setShow* methods here this uses GONE, so a hidden view also gives up its
        // layout space.
        contentTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onActivitySurveysLoaded(surveys: ArrayList<Survey>) {
        // Every survey load also scrolls the content back to the top.
        mSurveyAdapter.setData(surveys)
        scrollView.fullScroll(View.FOCUS_UP)
    }

    override fun setShowSurveyTitle(show: Boolean) {
        surveyTitleTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowLoading(show: Boolean) {
        // The loading bar and the content are toggled by separate calls, so the presenter has to
        // switch both.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowContent(show: Boolean) {
        scrollView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onAttachmentsLoaded(attachments: ArrayList<Attachment>, isPostingAttachmentEnabled: Boolean, isCommentingEnabled: Boolean) {
        // Dropped if it arrives before onCreateView has built mPhotosAdapter.
        mPhotosAdapter?.setAttachments(attachments, isPostingAttachmentEnabled, isCommentingEnabled)
    }

    override fun setShowPhotosGridView(show: Boolean) {
        gridView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clearSurveys() {
        mSurveyAdapter.clearData()
    }

    override fun setShowDimView(show: Boolean) {
        // not needed for now
    }

    override fun setShowUnlockGeoContentButton(show: Boolean) {
        unlockGeoContentButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowCannotGeoLockContent(show: Boolean) {
        // Only true shows a long toast; false hides nothing, since a toast cannot be taken back
        // here.
        if (show) {
            Toast.makeText(baseActivity, resources.getString(R.string.cannot_unlock_geo_content), Toast.LENGTH_LONG).show()
        }
    }

    override fun setShowRating(show: Boolean) {
        ratingbar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setRatingValue(rating: Int) {
        ratingbar.setRatingValue(rating)
    }

    override fun onDescriptionBlocksLoaded(descriptionBlocks: ArrayList<DescriptionBlock>) {
        // Each load goes through clearData first, so a reload from refreshActivity or an upload
        // event does not hand the new list to an adapter still holding the old one.
        mDescriptionBlocksAdapter?.clearData()
        mDescriptionBlocksAdapter?.setData(descriptionBlocks)
    }

    override fun showAlertDialogWithDismiss(title: String, message: String) {
        //not needed
    }

    override fun showAlertDialogWithDismiss(title: String, message: String, listener: DialogInterface.OnClickListener, negativeText: String?) {
        //not needed
    }

    override fun onActivityLiked(isLiked: Boolean) {
        // For example, isLiked true shows like_filled and false shows like_default.
        likeButton?.setImageResource(if (isLiked) R.drawable.like_filled else R.drawable.like_default)
    }

    override fun setShowLikeButton(show: Boolean) {
        likeButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setEnableLikeButton(enabled: Boolean) {
        likeButton?.isEnabled = enabled
    }

    override fun setShowGeoUnLockedMessageLayout(show: Boolean) {
        geoUnlockedMessageLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setGeoUnlockedText(text: String) {
        geoUnlockedMessageTextView.text = text
    }

    override fun setShowDescriptionBlocks(show: Boolean) {
        descriptionBlockListView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getNestedScrollView(): NestedScrollView {
        return scrollView
    }

    override fun getRatingBar(): RatingView {
        return ratingbar
    }

    override fun scrollToTop() {
        // Jumps at once, unlike scrollToPosition, which animates.
        scrollView.scrollTo(0, 0)
    }

    override fun setEnableRating(enable: Boolean) {
        ratingbar.setEnableRating(enable)
    }

    override fun showAlertDialogWithTwoOptions(
            title: String?,
            message: String,
            positiveText: String,
            negativeText: String,
            positivelistener: DialogInterface.OnClickListener,
            negativelistener: DialogInterface.OnClickListener
    ) {
        //not needed
    }

    override fun showAlertDialogWithTwoOptions(
            message: String,
            positiveText: String,
            negativeText: String,
            positivelistener: DialogInterface.OnClickListener,
            negativelistener: DialogInterface.OnClickListener
    ) {
        //not needed
    }

    override fun setGeoUnlockButtonBackgroundColor(color: Int) {
        // Has no effect if the layout lacks unlockGeoContentButton.
        unlockGeoContentButton?.setBackgroundColor(color)
    }

    override val attachments: ArrayList<Attachment> get() {
        // The !! throws NullPointerException when read before onCreateView has created
        // mPhotosAdapter or when its content is null.
        return mPhotosAdapter?.content!!
    }

    override fun getExpandIcon(): ImageView? {
        // Not needed
        return null;
    }

    private val mOnTwillioConnectedReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Logs the sid and passes it on; the !! throws if the broadcast has no string extra
            // named sid, so senders must always include it.
            val message = intent.getStringExtra("sid")
            Log.d("TwillioSid", "Got message: $message")
            mPresenter.onTwillioConnected(message!!)
        }
    }

    private val mOnTwillioDisconnectedReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // This receiver and the two below ignore the intent's contents and only signal the
            // presenter.
            mPresenter.onTwillioDisconnected()
        }
    }

    private val mOnTwillioFailedToConnectReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            mPresenter.onTwillioFailedToConnect()
        }
    }

    private val mOnTwillioScreenSharingReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            mPresenter.onScreenSharingStarted()
        }
    }

    /**
     * @invisible
     */
    @Subscribe
    fun onCommentPostedEvent(event: CommentPostedEvent) {

        // Logs the event's comments before the detail presenter, not the comments presenter,
        // handles the post.
        Logger.i(TAG, String.format("onCommentPostedEvent: %s", event.comments.toString()))
        mPresenter.onCommentPostedEvent(event)

    }

    /**
     * @invisible
     */
    @Subscribe
    fun onDeletedCommentEvent(event: DeletedCommentEvent) {

        // Deletions also go to the detail presenter, which owns the activity-level state.
        mPresenter.onDeletedCommentEvent(event)
    }

    /**
     * @invisible
     */
    @Subscribe
    fun onReplyToUserCommentEventStarted(replyToUserCommentStartedEvent: ReplyToUserCommentStartedEvent) {

        // Reply, keyboard and edit events go to the comments presenter, which controls the reply
        // layout and edit box through this view.
        mCommentsPresenter.onReplyStarted(replyToUserCommentStartedEvent)

    }

    /**
     * @invisible
     */
    @Subscribe
    fun onKeyboardShowEvent(keyboardShowEvent: KeyboardShowEvent) {

        mCommentsPresenter.onKeyboardShowEvent(keyboardShowEvent)
    }

    /**
     * @invisible
     */
    @Subscribe
    fun onDialogItemClickedEvent(event: DialogItemClickedEvent) {

        // Goes straight to the adapter and is dropped if the adapter has not been built.
        mCommentsAdapter?.onDialogItemClickedEvent(event)
    }

    /**
     * @invisible
     */
    @Subscribe
    fun onEditCommentEvent(event: EditCommentEvent) {

        mCommentsPresenter.onEditCommentEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // This listener is registered separately from the fragment itself, so it gets events only
        // while the fragment is resumed. A failing register is printed instead of crashing
        // onResume.
        try {
            BusProvider.register(busEventListener)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Must unregister the same object registered in onResume, so busEventListener should not
        // be reassigned while resumed.
        BusProvider.unregister(busEventListener)
    }

    /**
     * handles events from other screens
     */
    var busEventListener: Any = object {
        // Otto finds this method by reflection on the anonymous object, and @Synchronized locks
        // that object so concurrent deliveries run one at a time.
        @Subscribe
        @Synchronized
        fun onUploadedPhotoInActivityEvent(event: DoneUploadingEvent) {

            Logger.i(TAG, String.format("DoneUploadingEvent: %s", event))
            // Reloads the entire activity, photos included, rather than adding only the uploaded
            // item.
            mPresenter.loadActivity()
        }
    }

    /**
     * @invisible
     */
    override fun setFlagButtonResource(resource: Int) {
        // Every flag update goes through ?. and does nothing if the layout has no flagButton.
        flagButton?.setImageResource(resource)
    }

    /**
     * @invisible
     */
    override fun setEnableFlagButton(enable: Boolean) {
        flagButton?.isEnabled = enable
    }

    /**
     * @invisible
     */
    override fun setShowFlagButton(show: Boolean) {
        flagButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * @invisible
     */
    override fun setShowSurveys(show: Boolean) {
        // Spacer and section are switched together so they always match.
        surveysSpace.visibility = if (show) View.VISIBLE else View.GONE
        surveysLayout.visibility = if (show) View.VISIBLE else View.GONE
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

    override fun onCommentsLoaded(attachmentId: String?, comments: ArrayList<Comment>) {
        // The true flag is passed to the adapter as it stands.
        mCommentsAdapter?.setData(comments, true)

    }

    override fun addComment(comment: Comment) {
        mCommentsAdapter?.addComment(comment)
    }

    override fun scrollToPosition(position: Int) {
        try {
            // Animates the outer scroll view to 40 dp above the top of the comments list. For
            // example, if convertDpToPixels(40f) gives 80 and the list's top is 1200, the target y
            // is 1120. If FCApp.application is null, the !! throws and the catch skips the scroll.
            scrollView.smoothScrollTo(0, mCommentsRecyclerView.top - (FCApp.application?.convertDpToPixels(40f)?.toInt()!!))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun setShowLoadingComments(show: Boolean) {
        commentsProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowPostingLayout(show: Boolean) {
        // setShowPostingCommentsLayout changes this same postLayout, so whichever is called last
        // decides.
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

    override fun setCommentEditText(text: Spanned) {
        // Moves the cursor to the end and focuses the box. For a text of 5 characters the cursor
        // ends up at index 5.
        editTextMessage.setText(text)
        editTextMessage.setSelection(text.length)
        editTextMessage.requestFocus()
    }

    override fun setCommentEditText(text: String) {
        // Same steps as the Spanned overload, for plain strings.
        editTextMessage.setText(text)
        editTextMessage.setSelection(text.length)
        editTextMessage.requestFocus()
    }

    override fun setShowPostCommentAttachmentView(show: Boolean) {
        // INVISIBLE keeps the icon's space so the comment row does not shift, and disabling it
        // also blocks taps while it is hidden.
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
        // Passed on to the attachments presenter, which owns the pending attachments.
        mAttachmentsPresenter.removeAttachments()
    }

    override fun clearAttachments() {
        //not needed
    }

    override fun setEnableCommentsButton(enable: Boolean) {
        postButton.isEnabled = enable
    }

    override fun clearComments() {
        mCommentsAdapter?.clearComments()
    }

    override fun getComments(): ArrayList<Comment> {
        // The !! throws NullPointerException if the adapter or its content is null, so this must
        // only be read after onCreateView.
        return mCommentsAdapter?.content!!
    }

    override fun getLockIcon(): ImageView {
        return lockImageView
    }

    override fun setShowReplyingToLayout(show: Boolean) {
        replyingToCommentLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setReplyingToLayoutBackgroundColor(color: Int) {
        // Only the reply banner's background changes; its text color is set through the empty
        // setReplyTextColor, which changes nothing here.
        replyingToCommentLayout.setBackgroundColor(color)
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

    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        // The attachments presenter adds views through this method, and onRemoveAttachmentView
        // below removes them from the same container.
        attachmentsViewLayout.addAttachmentView(attachmentView)
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.removeAttachmentView(attachmentView)
    }

    override fun setShowAttachmentsView(show: Boolean) {
        attachmentsViewLayout.visibility = if (show) View.VISIBLE else View.GONE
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

    override val baseActivity: BaseActivity get() {
        // This returns the activity currently attached, also once Android has built the fragment
        // again. It throws IllegalStateException if the fragment is detached.
        return requireActivity() as BaseActivity
    }

    override fun setShowPostCommentToViewCommentsView(show: Boolean) {
        postCommentToSeeCommentsLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowArchivedLayout(show: Boolean) {
        archivedLayout.visibility = if (show) View.VISIBLE else View.GONE
    }


    override fun setShowCommentsCount(show: Boolean) {
        // The count header and its spacer are toggled together.
        commentsCountLayout.visibility = if (show) View.VISIBLE else View.GONE
        commentsSpace.visibility = if (show) View.VISIBLE else View.GONE
    }

    override val commentsPresenter: CommentsPresenter get() {
        return mCommentsPresenter
    }

    override val attachmentPresenter: AttachmentsPresenter get() {
        // The same instance that was passed into CommentsPresenter when the fields were set up, so
        // both paths share one set of attachments.
        return mAttachmentsPresenter
    }

    override val photosAdapter: PhotosAdapter? get() {
        // Null until onCreateView has run.
        return mPhotosAdapter
    }

    override val descriptionBlocksAdapter: DescriptionBlocksAdapter? get() {
        return mDescriptionBlocksAdapter
    }

    override fun setPostButtonColor(color: Int) {
        // Changes only the text color; whether the button is enabled is set separately by
        // setEnableCommentsButton.
        postButton.setTextColor(color)
    }

    override fun setViewAllFilesButtonColor(color: Int) {
        viewAllFilesButton.setTextColor(color)
    }
}
