/*
 * Shows the details of one content item as the passive view of OldActivityDetailPresenter: title,
 * description, description blocks, surveys, photo attachments, rating, like, flag, comments and
 * geo-locked content. onCreate binds the views, routes every button click to a presenter call and
 * hands the saved state to the presenter. It then builds the photo and description-block adapters
 * from the launch bundle's "isModContent" and "contentId" values. The presenter pushes results
 * back through the OldActivityDetailView overrides, which mostly switch a view between VISIBLE and
 * GONE or fill an adapter. Otto bus events, four local Twillio broadcasts, activity results and
 * saved-state calls are all forwarded to the presenter; the bus and broadcast subscriptions are
 * taken in onCreate and dropped in onDestroy.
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.adapter.ActivitySurveysAdapter
import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.activity.adapter.OldPhotosAdapter
import com.cyvotor.android.activity.presenter.OldActivityDetailPresenter
import com.cyvotor.android.activity.view.OldActivityDetailView
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.Survey
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.UploadedPhotoInActivityEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.view.InnerGridView
import com.cyvotor.android.view.RatingView
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView

class OldActivityDetailActivity : BaseActivity(), OldActivityDetailView {
    /**
     * The lateinit views are assigned only in onCreate, so reading any of them before onCreate has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var descriptionBlockListView: RecyclerView
    lateinit var surveyListView: RecyclerView

    lateinit var contentTextView: TextView
    lateinit var titleTextView: TextView
    lateinit var subTitleTextView: TextView
    lateinit var gridView: InnerGridView
    lateinit var surveyTitleTextView: TextView
    lateinit var photosTitleTextView: TextView
    lateinit var scrollView: NestedScrollView
    lateinit var progressBar: AVLoadingIndicatorView
    /**
     * Unlike the lateinit views, these buttons are nullable and every use goes through ?., so
     * click wiring, visibility and enable changes are skipped when the lookup yields null.
     */
    private var likeButton: ImageView? = null
    private var backButton: ImageView? = null
    private var flagButton: ImageView? = null
    var savedInstanceState: Bundle? = null
    val TAG = "ActivityDetailActivity"
    lateinit var commentsTextView: TextView
    private var commentsButton: RelativeLayout? = null
    lateinit var ratingbar: RatingView
    lateinit var thumbnailImageView: ImageView
    private var unlockGeoContentButton: RelativeLayout? = null
    lateinit var geoUnlockedMessageLayout: RelativeLayout
    lateinit var geoUnlockedMessageTextView: TextView
    private var mPhotosAdapter: OldPhotosAdapter? = null
    /**
     * Built during construction with this activity as its view, so the presenter exists before
     * onCreate and before any view is bound.
     */
    private var mPresenter: OldActivityDetailPresenter = OldActivityDetailPresenter(this)
    private var mSurveyAdapter = ActivitySurveysAdapter(this)
    /**
     * Created in onCreate rather than here because it needs "contentId" from the launch bundle;
     * until then every ?. call on it is a no-op.
     */
    private var mDescriptionBlocksAdapter: DescriptionBlocksAdapter?=null

    /**
     * Handed to DescriptionBlocksAdapter so the adapter can make the presenter reload the whole
     * item.
     */
    val refreshActivity: () -> Unit = {
        mPresenter.loadActivity()
    }

    /**
     * Reads the "sid" string extra; a broadcast without it makes the !! throw a
     * NullPointerException inside onReceive.
     */
    private val mOnTwillioConnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra("sid")
            Log.d("TwillioSid", "Got message: " + message)
            mPresenter.onTwillioConnected(message!!)
        }
    }

    private val mOnTwillioDisconnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mPresenter.onTwillioDisconnected()

        }
    }

    private val mOnTwillioFailedToConnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mPresenter.onTwillioFailedToConnect()

        }
    }

    /**
     * Registered in onCreate under the action "mOnTwillioStartedScreenSharing", which differs in
     * style from the other three actions; a sender must use exactly that string.
     */
    private val mOnTwillioScreenSharingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mPresenter.onScreenSharingStarted()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        setContentView(R.layout.old_detail_activity_activity)
        surveyListView = findViewById(R.id.surveysListView)
        descriptionBlockListView = findViewById(R.id.descriptionBlockListView)
        contentTextView = findViewById(R.id.contentTextView)
        titleTextView = findViewById(R.id.titleTextView)
        subTitleTextView = findViewById(R.id.subTitleTextView)
        surveyTitleTextView = findViewById(R.id.surveyTitleTextView)
        photosTitleTextView = findViewById(R.id.photosTitleTextView)
        scrollView = findViewById(R.id.scrollView)
        gridView = findViewById(R.id.photosGridView)
        progressBar = findViewById(R.id.progressBar)
        commentsTextView = findViewById(R.id.commentsTextView)
        ratingbar = findViewById(R.id.ratingbar)
        thumbnailImageView = findViewById(R.id.thumbnailImageView)
        geoUnlockedMessageLayout = findViewById(R.id.geoUnlockedMessageLayout)
        geoUnlockedMessageTextView = findViewById(R.id.geoUnlockedMessageTextView)
        flagButton = findViewById(R.id.flagButton)
        flagButton?.setOnClickListener({ mPresenter.flagActivity() })
        likeButton = findViewById(R.id.likeButton)
        likeButton?.setOnClickListener { mPresenter.onLikeClicked() }
        backButton = findViewById(R.id.backButton)
        backButton?.setOnClickListener { mPresenter.onBackButtonClicked() }
        commentsButton = findViewById(R.id.commentsButton)
        commentsButton?.setOnClickListener { mPresenter.onCommentsClicked() }
        unlockGeoContentButton = findViewById(R.id.unlockGeoContentButton)
        unlockGeoContentButton?.setOnClickListener { mPresenter.onUnlockGeoContentClicked() }
        // Runs before the photo and description-block adapters are created, so any
        // onAttachmentsLoaded or onDescriptionBlocksLoaded callback made synchronously from here
        // reaches a null adapter and is dropped.
        mPresenter.onCreate(savedInstanceState)
        // Bundle.getBoolean returns false when "isModContent" is absent, and getString on the next
        // line returns null when "contentId" is absent.
        mPhotosAdapter = OldPhotosAdapter(this,getBundle().getBoolean("isModContent"))
        mDescriptionBlocksAdapter=DescriptionBlocksAdapter(this, getBundle().getString("contentId"),refreshActivity)
        descriptionBlockListView.adapter=mDescriptionBlocksAdapter
        surveyListView.adapter = mSurveyAdapter
        gridView.adapter = mPhotosAdapter
        // Gives the adapter a reference to the grid it fills.
        mPhotosAdapter?.mGridView = gridView
        // Taps on a photo cell are only logged with their position; any other handling has to come
        // from the adapter's own views.
        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Logger.i(TAG, "onItemClick " + position)
            }

        }
        // Makes the links in the Spanned description clickable through the app's own movement
        // method.
        contentTextView.movementMethod = CustomLinkMovementMethod.getInstance(this)
        // From here until onDestroy, Otto delivers the @Subscribe methods at the end of this
        // class.
        BusProvider.register(this)
        // The action strings here must match the ones the Twillio side broadcasts; each receiver
        // is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnTwillioConnectedReceiver, IntentFilter("onTwillioConnected"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnTwillioDisconnectedReceiver, IntentFilter("onTwillioDisconnected"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnTwillioFailedToConnectReceiver, IntentFilter("onTwillioFailedToConnect"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnTwillioScreenSharingReceiver, IntentFilter("mOnTwillioStartedScreenSharing"))
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the registrations in onCreate; each unregister call pairs with exactly one
        // register call.
        BusProvider.unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnTwillioConnectedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnTwillioDisconnectedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnTwillioFailedToConnectReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnTwillioScreenSharingReceiver)
        // Lets the description-block adapter stop whatever it started; skipped if onCreate never
        // got as far as creating it.
        mDescriptionBlocksAdapter?.onStop()
    }

    override fun setThumbnailImage(imageUri: String) {
        FCApp.getImageHelper().loadRedirectedImage(imageUri, thumbnailImageView)
    }


    /**
     * Left empty; rating results are not handled in this activity.
     */
    override fun onRatingComplete(rating: Int) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to all three receivers regardless of requestCode, in the order
        // presenter, photos, description blocks.
        mPresenter.onActivityResult(requestCode, resultCode, data)
        mPhotosAdapter?.onActivityResult(requestCode, resultCode, data)
        mDescriptionBlocksAdapter?.onActivityResult(requestCode, resultCode, data)

    }

    override fun setTitle(title: String) {
        titleTextView.text = title
    }

    override fun setSubTitle(subTitle: String) {
        subTitleTextView.text=subTitle
    }

    override fun setDescription(description: Spanned?) {
        contentTextView.text = description
    }

    override fun setShowDescriptionText(show: Boolean) {
        contentTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onActivitySurveysLoaded(surveys: ArrayList<Survey>) {
        mSurveyAdapter.setData(surveys)
        // Loading surveys can change the scroll position, so the view is pulled back to the top
        // after the adapter is filled.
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

    override fun onAttachmentsLoaded(isAttachedContentEnabled: Boolean, isModContent: Boolean, attachments: ArrayList<Attachment>) {
        mPhotosAdapter?.setAttachments(isAttachedContentEnabled, isModContent, attachments)
    }

    override fun setShowPhotosGridView(show: Boolean) {
        gridView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowPhotosTitle(show: Boolean) {
        photosTitleTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setCommentsButtonTitle(title: String) {
        commentsTextView.text = title
    }

    override fun setShowCommentsButton(show: Boolean) {
        commentsButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clearSurveys() {
        mSurveyAdapter.clearData()
    }

    override fun setShowUnlockGeoContentButton(show: Boolean) {
        unlockGeoContentButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Only true has an effect, showing a long toast; false does nothing, since a toast cannot be
     * withdrawn here.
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

    override fun onDescriptionBlocksLoaded(descriptionBlocks: ArrayList<DescriptionBlock>) {
        // Clears before setting so the list holds just the new blocks and not the new ones
        // appended to the old.
        mDescriptionBlocksAdapter?.clearData()
        mDescriptionBlocksAdapter?.setData(descriptionBlocks)
    }

    override fun onActivityLiked(isLiked: Boolean) {
        // The like state is shown only through the icon: filled when liked, default otherwise.
        likeButton?.setImageResource(if(isLiked) R.drawable.like_filled else R.drawable.like_default)
    }

    override fun setShowLikeButton(show: Boolean) {
        likeButton?.visibility=(if (show) View.VISIBLE else View.GONE)
    }

    override fun setCommentsButtonBackgroundColor(color: Int) {
        commentsButton?.setBackgroundColor(color)
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun setShowGeoUnLockedMessageLayout(show: Boolean) {
        geoUnlockedMessageLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setGeoUnlockedText(text: String) {
        geoUnlockedMessageTextView.text = text
    }

    override fun setShowDescriptionBlocks(show: Boolean) {
        descriptionBlockListView.visibility=(if (show) View.VISIBLE else View.GONE)
    }

    /**
     * Exposes the bound RatingView so the presenter can work with it directly.
     */
    override val ratingBar: RatingView get() {
        return ratingbar
    }

    override fun scrollToTop() {
        // Jumps to the top at once, whereas onActivitySurveysLoaded uses fullScroll, which moves
        // focus upward.
        scrollView.scrollTo(0, 0)
    }

    override fun setEnableRating(enable: Boolean) {
        ratingbar.setEnableRating(enable)
    }

    override fun setGeoUnlockButtonBackgroundColor(color: Int) {
        unlockGeoContentButton?.setBackgroundColor(color)
    }

    /**
     * The !! throws if the photos adapter does not exist yet (before onCreate) or if its content
     * is null.
     */
    override val attachments: ArrayList<Attachment> get() {
        return mPhotosAdapter?.content!!
    }

    override fun setFlagButtonResource(resource: Int) {
        flagButton?.setImageResource(resource)
    }

    override fun setEnableFlagButton(enable: Boolean) {
        flagButton?.isEnabled=enable
    }

    override fun setShowFlagButton(show: Boolean) {
        flagButton?.visibility=(if (show) View.VISIBLE else View.GONE)
    }

    override fun setShowSurveys(show: Boolean) {
        surveyListView.visibility=(if (show) View.VISIBLE else View.GONE)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after super, so the views have already restored their own state when the presenter
        // reads its values.
        mPresenter.onRestoreInstanceState(savedInstanceState)

    }

    /**
     * Android calls this two-argument overload only for activities declared with
     * persistableMode="persistAcrossReboots". The single-argument overload below covers all other cases.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // This overload hands the presenter a fresh, empty PersistableBundle, so the presenter
        // always receives a non-null one; whatever it writes there is dropped when the call
        // returns.
        super.onSaveInstanceState(outState)
        mPresenter.onSaveInstanceState(outState, PersistableBundle())
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        // Here the presenter gets the system's persistent bundle, so values written to it are
        // kept.
        mPresenter.onSaveInstanceState(outState, outPersistentState)
    }

    override fun setEnableLikeButton(enabled: Boolean) {
        likeButton?.isEnabled=enabled
    }

    /**
     * Invoked by the Otto bus on posted UploadedPhotoInActivityEvent instances while this activity
     * is registered.
     */
    @Subscribe
    fun onUploadedPhotoInActivityEvent(event: UploadedPhotoInActivityEvent) {
        Logger.i(TAG, String.format("onUploadedPhotoInActivityEvent: %s", event.isUploading))
        mPresenter.onUploadedPhotoInActivityEvent(event)
    }

    @Subscribe
    fun onCommentPostedEvent(event: CommentPostedEvent) {
        // Logs the event's comments through toString before passing the whole event on to the
        // presenter.
        Logger.i(TAG, String.format("onCommentPostedEvent: %s", event.comments.toString()))
        mPresenter.onCommentPostedEvent(event)
    }

    @Subscribe
    fun onDeletedCommentEvent(event: DeletedCommentEvent) {
        // Only the fact that a comment was deleted is passed on; the event object itself does not
        // reach the presenter.
        mPresenter.onDeletedCommentEvent()
    }
}
