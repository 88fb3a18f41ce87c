/*
 * Shows a swipeable gallery of attachments together with a slide-up comments panel and a comment
 * composer, and acts as the view for three presenters. The presenters are created when the object
 * is constructed, and the layout's views are bound in onCreate. The listeners set in onCreate turn
 * clicks, page changes, slide progress and typed text into presenter calls. The presenters answer
 * through the view-interface overrides below, which toggle visibility, fill the gallery and
 * comments adapters, set text and hand back views. Bus events arrive between registration in
 * onCreate and unregistration in onDestroy, and each is routed to a presenter or to the comments
 * adapter.
 */
package com.cyvotor.android.gallery

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.comments.view.CommentsView
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.DialogItemClickedEvent
import com.cyvotor.android.events.EditCommentEvent
import com.cyvotor.android.events.GalleryPageDestroyedEvent
import com.cyvotor.android.events.ReplyToUserCommentStartedEvent
import com.cyvotor.android.gallery.adapter.GalleryAdapter
import com.cyvotor.android.gallery.presenter.GalleryPresenter
import com.cyvotor.android.gallery.view.GalleryView
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.view.CustomEditText
import com.cyvotor.android.view.RatingView
import com.mancj.slideup.SlideUp
import com.mancj.slideup.SlideUpBuilder
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView
import java.io.File

/**
 * Implements three view interfaces at once, so the same instance is passed to the gallery,
 * attachments and comments presenters. Overrides with an empty body or a null result mean that
 * member has nothing to show on this screen.
 */
class GalleryActivity : BaseActivity(), GalleryView, CommentsView, AttachmentView {

    /**
     * Log tag for this class's own Logger calls; onCreate logs under BASE_TAG instead.
     */
    val TAG = "CommentsActivity"

    /**
     * Built in onCreate; getSlider reads it, so calling getSlider before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var slideUp: SlideUp
    private lateinit var mPresenter: GalleryPresenter
    private lateinit var mAttachmentsPresenter: AttachmentsPresenter
    private lateinit var mCommentsPresenter: CommentsPresenter
    private lateinit var mAdapter: GalleryAdapter
    /**
     * Nullable and set in onCreate, so the safe-call uses below do nothing if they run before
     * then.
     */
    private var mCommentsAdapter: CommentsAdapter? = null

    /**
     * These lateinit view fields are assigned by findViewById in onCreate; any view-interface
     * method that touches them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var editTextMessage: CustomEditText
    lateinit var postLayout: RelativeLayout
    lateinit var emptyLayout: RelativeLayout
    lateinit var likeButton: ImageView
    lateinit var sliderView: RelativeLayout
    lateinit var commentsTextView: TextView
    lateinit var emptyTextView: TextView
    lateinit var sendProgressBar: ProgressBar
    lateinit var sendImageView: Button
    lateinit var viewPager: ViewPager
    lateinit var commentsButton: RelativeLayout
    lateinit var emptyLayoutProgressBar: AVLoadingIndicatorView
    lateinit var galleryProgressBar: AVLoadingIndicatorView
    lateinit var attachmentsViewLayout: AttachmentsView
    lateinit var addMediaImageView: ImageView
    lateinit var closeImageView: ImageView
    lateinit var customToolbar: Toolbar
    lateinit var customToolbarTitleText: TextView
    lateinit var dimView: View
    /**
     * Nullable, unlike the view fields above; the rating methods below reach ratingView through
     * safe calls.
     */
    var ratingView: RatingView? = null
    var recyclerView: RecyclerView? = null


    /**
     * Runs during construction, before onCreate, so the adapter and every presenter receive this
     * instance while its views are still unbound. The attachments presenter is created before the
     * comments presenter because the comments presenter takes it as an argument.
     */
    init {
        mAdapter = GalleryAdapter(this)
        mPresenter = GalleryPresenter(this, this, true)
        mAttachmentsPresenter = AttachmentsPresenter(this)
        mCommentsPresenter = CommentsPresenter(this, mAttachmentsPresenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(BASE_TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        // setContentView must come before every findViewById below, or the lookups find nothing.
        setContentView(R.layout.gallery_activity)
        viewPager = findViewById(R.id.viewPager)
        sliderView = findViewById(R.id.slideView)
        commentsTextView = findViewById(R.id.commentsTextView)
        commentsButton = findViewById(R.id.commentsButton)
        galleryProgressBar = findViewById(R.id.galleryProgressBar)
        emptyLayoutProgressBar = findViewById(R.id.emptyLayoutProgressBar)
        postLayout = findViewById(R.id.postLayout)
        sendProgressBar = findViewById(R.id.sendProgressBar)
        attachmentsViewLayout = findViewById(R.id.attachmentsViewLayout)
        editTextMessage = findViewById(R.id.editTextMessage)
        customToolbar = findViewById(R.id.customToolbar)
        customToolbarTitleText = findViewById(R.id.customToolbarTitleText)
        closeImageView = findViewById(R.id.closeImageView)
        likeButton = findViewById(R.id.likeButton)
        emptyTextView = findViewById(R.id.emptyTextView)
        emptyLayout = findViewById(R.id.emptyLayout)
        dimView = findViewById(R.id.dimView)
        addMediaImageView = findViewById(R.id.addMediaImageView)
        sendImageView = findViewById(R.id.sendImageView)
        // Color.parseColor throws IllegalArgumentException if the stored theme color is not a
        // parseable color string.
        sendImageView.setBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))

        likeButton.setOnClickListener {
            mPresenter.onLikeClicked()
        }
        // Sends the composer's whole current text; the presenter decides what gets posted.
        sendImageView.setOnClickListener {
            mPresenter.postAttachmentComment(editTextMessage.text.toString())
        }
        // Clearing the text first also fires the TextWatcher added further down, so the comments
        // presenter sees an empty string before the gallery presenter handles the close.
        closeImageView.setOnClickListener {
            setCommentEditText("")
            mPresenter.onCloseCommentsClicked()
        }
        addMediaImageView.setOnClickListener {
            mAttachmentsPresenter.onAttachMediaClicked(AttachmentDestination.Gallery)
        }
        ratingView = findViewById(R.id.ratingbar)
        recyclerView = findViewById<RecyclerView>(R.id.list)
        // The layout must contain R.id.list, or the !! throws here.
        mCommentsAdapter = CommentsAdapter(this, savedInstanceState, false, recyclerView!!)
        // Registers the @Subscribe methods at the bottom of the class with the bus; they receive
        // events until onDestroy unregisters them.
        BusProvider.register(this)

        viewPager.adapter = mAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // This also fires when setCurrentPosition moves to a different page, because ViewPager
            // reports selection changes made in code.
            override fun onPageSelected(position: Int) {
                mPresenter.onPageSelected(position)
            }
        })

        recyclerView?.adapter = mCommentsAdapter
        val manager = LinearLayoutManager(this)
        recyclerView?.layoutManager = manager

        sliderView.setOnClickListener {
            mPresenter.onSlideClickListener()
        }

        // The panel starts hidden at the bottom edge and can be dragged, and its banner height
        // comes from a dimension resource. Two slide callbacks are wired. The Events listener here
        // forwards percent to onBannerSlideUp, and the Slide listener added below forwards the
        // same percent to onSlide.
        slideUp = SlideUpBuilder(sliderView)
            .withListeners(object : SlideUp.Listener.Events {
                override fun onSlide(percent: Float) {
                    mPresenter.onBannerSlideUp(percent)
                }

                override fun onVisibilityChanged(visibility: Int) {}
            })
            .withBannerHeight(resources.getDimension(R.dimen.moderator_message_layout_height))
            .withStartGravity(Gravity.BOTTOM)
            .withLoggingEnabled(true)
            .withGesturesEnabled(true)
            .withStartState(SlideUp.State.HIDDEN)
            .build()

        slideUp.addSlideListener(SlideUp.Listener.Slide { percent ->
            mPresenter.onSlide(percent)
        })

        // Runs after slideUp is built and every view is bound, so the presenter can safely call
        // getSlider or any view setter from here.
        mPresenter.onCreate(savedInstanceState)
        // Saved state takes priority over the launch intent's extras. The flag is written into
        // whichever bundle is used, before the comments presenter reads it. When both bundles are
        // null, the safe call skips the write and the presenter receives null.
        val extras = savedInstanceState ?: intent.extras
        extras?.putBoolean("loadActivityComments", false)
        mCommentsPresenter.onCreate(extras)

        editTextMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // Every edit, including setText from setCommentEditText, sends the full text to the
            // comments presenter.
            override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                mCommentsPresenter.onCommentTextChanged(charSequence.toString())
            }
        })

        // The custom toolbar becomes the action bar with its built-in title hidden, because
        // customToolbarTitleText carries the title. Taps on the up arrow arrive in
        // onOptionsItemSelected.
        setSupportActionBar(customToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun getSlider(): SlideUp {
        return slideUp
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the attachments presenter's request code is forwarded; any other code gets just the
        // base handling.
        if (requestCode == AttachmentsPresenter.PERMISSION_REQUEST_CODE) {
            mAttachmentsPresenter.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i(TAG, "onActivityResult")
        // Every result goes to both presenters, attachments first, and each decides from the
        // request code whether it applies.
        mAttachmentsPresenter.onActivityResult(requestCode, resultCode, data)
        mCommentsPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The presenter is told after the base teardown. The bus registration from onCreate is
        // removed last, so no event reaches this instance afterwards.
        super.onDestroy()
        mPresenter.onDestroy()
        BusProvider.unregister(this)
    }

    override fun getGalleryAdapter(): GalleryAdapter {
        return mAdapter
    }

    override fun getCommentsPresenter(): CommentsPresenter {
        return mCommentsPresenter
    }

    override fun setAttachments(pages: ArrayList<Attachment>) {
        mAdapter.setContent(pages)
    }

    /**
     * Passing false jumps straight to the page without the scroll animation.
     */
    override fun setCurrentPosition(position: Int) {
        viewPager.setCurrentItem(position, false)
    }

    /**
     * The adapter gets the list for the given attachment first, and then the gallery presenter
     * receives the same list.
     */
    override fun onCommentsLoaded(attachmentId: String?, comments: ArrayList<Comment>) {
        mCommentsAdapter?.setData(attachmentId, comments, true)
        mPresenter.onCommentsLoaded(comments)
    }

    override fun onCommentPosted() {
        // Passes the adapter's current list instead of a new one; the !! throws if the adapter or
        // its list is null.
        mPresenter.onCommentsLoaded(mCommentsAdapter?.mContent!!)
    }

    override fun onCameraPermissionRejected() {
        Logger.i(TAG, "onCameraPermissionRejected")
    }

    override fun addComment(comment: Comment) {
        mCommentsAdapter?.addComment(comment)
    }

    /**
     * Animates the scroll instead of jumping.
     */
    override fun scrollToPosition(position: Int) {
        recyclerView?.smoothScrollToPosition(position)
    }

    override fun setShowLoadingComments(show: Boolean) {
        emptyLayoutProgressBar.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    /**
     * These overrides are empty, so the matching presenter calls have no visible effect on this
     * screen.
     */
    override fun setShowLoading(show: Boolean) {}

    override fun setShowLoadingGallery(show: Boolean) {}

    override fun setShowGallery(show: Boolean) {}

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

    /**
     * Toggles the same view as setShowPostCommentAttachmentView, so whichever of the two runs last
     * decides its visibility.
     */
    override fun setShowAttachmentsView(show: Boolean) {
        attachmentsViewLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setCommentEditText(text: String) {
        editTextMessage.setText(text)
    }

    override fun setCommentEditText(text: Spanned) {
        editTextMessage.setText(text)
    }

    override fun setShowSendProgressBar(show: Boolean) {
        sendProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getCustomActionBar(): Toolbar {
        return customToolbar
    }

    override fun getCustomTitleActionBar(): TextView {
        return customToolbarTitleText
    }

    override fun setEnableCommentsDarkTheme(enable: Boolean) {
        mCommentsAdapter?.setEnableDarkTheme(enable)
    }

    override fun setReplyTextColor(color: Int) {
        editTextMessage.setTextColor(color)
    }

    /**
     * This and setCommentsHeaderTitle write the same TextView, so the later call's text is the one
     * that stays.
     */
    override fun setCommentsTitle(title: String) {
        commentsTextView.text = title
    }

    override fun setShowCommentsCount(show: Boolean) {}

    override fun setCommentsHeaderTitle(title: String) {
        commentsTextView.text = title
    }

    override fun setShowCommentsButton(show: Boolean) {
        // INVISIBLE instead of GONE keeps the button's space in the layout, so neighbouring views
        // don't shift when it hides.
        commentsButton.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    override fun setSlideCommentsViewDown() {
        // getSlider() is the panel built in onCreate.
        getSlider().hide()
    }

    override fun setShowCloseCommentsViewButton(show: Boolean) {
        closeImageView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onAttachmentLiked(isLiked: Boolean) {
        likeButton.setImageResource(if (isLiked) R.drawable.like_filled else R.drawable.like_default)
    }

    override fun setShowPostCommentAttachmentView(show: Boolean) {
        attachmentsViewLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowLikeButton(show: Boolean) {
        likeButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowEmptyView(show: Boolean) {
        emptyLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setEmptyViewText(text: String) {
        emptyTextView.text = text
    }

    override fun getComments(): ArrayList<Comment> {
        return mCommentsAdapter?.content!!
    }

    override fun removeAttachments() {
        mAttachmentsPresenter.removeAttachments()
    }

    override fun addAttachmentView(file: File) {
        mAttachmentsPresenter.addAttachmentView(file)
    }

    override fun setShowSliderView(show: Boolean) {
        sliderView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setViewText(text: String) {}

    /**
     * The cast requires the ViewPager's parent to be a RelativeLayout. Assigning the params back
     * is what applies the new margins, because setLayoutParams requests a layout pass.
     */
    override fun setGalleryViewMargins(top: Int, bottom: Int, left: Int, right: Int) {
        val params = viewPager.layoutParams as RelativeLayout.LayoutParams
        params.bottomMargin = bottom
        params.leftMargin = left
        params.rightMargin = right
        params.topMargin = top
        viewPager.layoutParams = params
    }

    override fun getEditText(): CustomEditText {
        return editTextMessage
    }

    /**
     * A disabled button is drawn at 40% opacity and an enabled one fully opaque.
     */
    override fun setEnableCommentsButton(enable: Boolean) {
        sendImageView.isEnabled = enable
        sendImageView.alpha = if (enable) 1F else .4F
    }

    override fun setShowReplyingToLayout(show: Boolean) {}

    /**
     * Returns the gallery presenter, not the comments or attachments presenter.
     */
    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun setShowDimView(show: Boolean) {
        dimView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clearComments() {
        mCommentsAdapter?.clearComments()
    }

    override fun getRatingBar(): RatingView? {
        return ratingView
    }

    /**
     * setShowRating and resetRating do nothing when the layout has no R.id.ratingbar.
     */
    override fun setShowRating(show: Boolean) {
        ratingView?.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    override fun setEnableRating(enable: Boolean) {
        ratingView?.setEnableRating(enable)!!
    }

    override fun onRatingComplete(rating: Int) {}

    override fun setRatingValue(rating: Int) {
        ratingView?.setRatingValue(rating)!!
    }

    override fun resetRating() {
        ratingView?.resetValue()
    }

    override fun setShowAddCommentAttachment(show: Boolean) {
        addMediaImageView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Returns this screen itself, for callers that need an Activity.
     */
    override fun getActivity(): Activity {
        return this
    }

    override fun updateComment(comment: Comment) {
        mCommentsAdapter?.updateComment(comment)
    }

    override fun onReadFilePermissionRejected() {}

    /**
     * Returning true lets Android show the menu that the presenter inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        mPresenter.onCreateOptionsMenu(menu, menuInflater)
        return true
    }

    override fun onFlagDone() {
        Toast.makeText(this, getString(R.string.thank_you_for_flagging), Toast.LENGTH_LONG).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The presenter sees each item first; the base class still gets the item, and its result
        // is what is returned.
        mPresenter.onOptionMenuSelected(item.itemId)
        return super.onOptionsItemSelected(item)
    }

    override fun setShowViewActivityLayout(show: Boolean) {}

    override fun getAttachmentsPresenter(): AttachmentsPresenter {
        return mAttachmentsPresenter
    }

    /**
     * This screen supplies none of these optional views, so these getters give callers null.
     */
    override fun getExpandIcon(): ImageView? {
        return null
    }

    override fun getCommentsRecyclerView(): RecyclerView? {
        return null
    }

    override fun getReplyToTextView(): TextView? {
        return null
    }

    override fun getCommentsAdapter(): CommentsAdapter? {
        return null
    }

    override fun getCancelReplyTextView(): TextView? {
        return null
    }

    override fun setReplyingToLayoutBackgroundColor(color: Int) {}

    override fun getNestedScrollView(): NestedScrollView? {
        return null
    }

    override fun getLockIcon(): ImageView? {
        return null
    }

    /**
     * Bus handlers route events as follows: reply starts and comment edits go to the comments
     * presenter, page destruction and comment deletion go to the gallery presenter, and dialog
     * item clicks go straight to the comments adapter.
     */
    @Subscribe
    fun onReplyToUserCommentEvent(replyToUserCommentStartedEvent: ReplyToUserCommentStartedEvent) {
        mCommentsPresenter.onReplyStarted(
            replyToUserCommentStartedEvent
        )
    }

    @Subscribe
    fun onGalleryPageDestroyedEvent(event: GalleryPageDestroyedEvent) {
        // Logs the destroyed page's position before the gallery presenter handles it.
        Logger.i(TAG, String.format("onGalleryPageDestroyedEvent - position: %s", event.position))
        mPresenter.onGalleryPageDestroyedEvent(event)
    }

    @Subscribe
    fun onDialogItemClickedEvent(event: DialogItemClickedEvent) {
        // Because of the safe call, the event is dropped if the comments adapter hasn't been
        // created yet.
        mCommentsAdapter?.onDialogItemClickedEvent(event)
    }

    @Subscribe
    fun onEditCommentEvent(event: EditCommentEvent) {
        mCommentsPresenter.onEditCommentEvent(event)
    }

    @Subscribe
    fun onDeletedCommentEvent(event: DeletedCommentEvent) {
        mPresenter.onDeletedCommentEvent(event)
    }
}
