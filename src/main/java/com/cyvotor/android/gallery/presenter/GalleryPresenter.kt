/*
 * Presents a gallery of one content item's attachments: it builds the list from bundle JSON or
 * fetches it, then keeps one current page in sync with the view. Each time a page becomes current,
 * it clears the old comments, starts a comment load and a detail load for that attachment, and
 * stores both subscriptions on the attachment. Those subscriptions are cancelled later by
 * page-destroyed events or by onDestroy. The detail response decides whether like, rating,
 * comments and flag controls appear, but only if it still belongs to the current page. Rating,
 * liking, flagging and commenting calls all act on the attachment at currentPosition.
 */
package com.cyvotor.android.gallery.presenter

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.ContentVotingType
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.view.CommentsView
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.GalleryPageDestroyedEvent
import com.cyvotor.android.gallery.view.GalleryView
import com.cyvotor.android.helper.APIStringsHelper
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.GalleryType
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RatingListener
import com.cyvotor.android.helper.RatingType
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder

import rx.Subscription

/**
 * mView supplies the adapter, rating bar, slider and activity; mCommentsView may be absent, so
 * every call on it is null-safe. isSlideShow selects a black action bar with white text and an "n
 * of m" title instead of a plain file count.
 */
class GalleryPresenter(val mView: GalleryView, val mCommentsView: CommentsView? = null, val isSlideShow: Boolean = false) : BasePresenter(mView){

    val TAG = "GalleryPresenter"
    /**
     * Needed by the like and flag requests, which assert it with !!, and by onCreateOptionsMenu,
     * which adds no menu without it.
     */
    var contentId: String? = null
    private var isCommentingEnabled: Boolean = true
    private var menu: Menu? = null
    /**
     * Comes from the last comment load and goes down by one per finished deletion; clearComments
     * resets only the title, not this count.
     */
    private var commentsCount = 0
    private var isPostingAttachmentEnabled: Boolean = true
    private var galleryType: GalleryType? = null
    /**
     * Index into the adapter's content and into attachments; only onCreateChild, loadAttachments
     * and onPageSelected change it.
     */
    private var currentPosition = 0
    private var attachments: ArrayList<Attachment>? = null
    private var deepLink = false
    private var numberOfFiles = 0
    /**
     * -1 means no target. After a fetch, a matching id moves currentPosition to that page; the
     * JSON path ignores it.
     */
    private var attachmentId = -1

    /**
     * savedInstance must be non-null, because the !! throws otherwise. galleryType is read before
     * processAttachments runs, and that method asserts it with !!, so the bundle must carry a
     * valid "galleryType".
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        contentId = savedInstance?.getString("contentId")
        isCommentingEnabled = savedInstance!!.getBoolean("isCommentingEnabled", true)
        currentPosition = savedInstance.getInt("position", 0)
        attachmentId = savedInstance.getInt("attachmentId", -1)
        val galleryTypeName = savedInstance.getString("galleryType")
        val attachmentsJson = savedInstance.getString("attachments")
        isPostingAttachmentEnabled = savedInstance.getBoolean("isPostingAttachmentEnabled", true)
        deepLink = savedInstance.getBoolean("deepLink")
        if (galleryTypeName != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no GalleryType
            // constant.
            galleryType = GalleryType.valueOf(galleryTypeName)
        }
        setShowLikeButton(false)
        // Attachments are fetched only when a contentId is given and no JSON was passed. Otherwise
        // the JSON must hold an array that reaches "position", because that element is opened
        // straight away.
        if (contentId != null && attachmentsJson == null) {
            loadAttachments()
        } else {
            val gson = GsonBuilder().create()
            val files = gson.fromJson(attachmentsJson, Array<Attachment>::class.java)
            attachments = files.toCollection(ArrayList())
            // A copy goes to the view, while the field keeps its own list; postAttachmentComment
            // later reads the field by currentPosition.
            processAttachments(ArrayList(attachments!!))
            onAttachmentLoaded(attachments!![currentPosition])
        }
        mView.getCustomActionBar()?.let {
            setupActionBar(it)
        }
        mView.getCustomTitleActionBar()?.let {
            setupActionBarTitleText(it)
        }



        // Slideshow mode draws white text on a black bar; otherwise the preference theme colour is
        // used on a white bar. The same colour is reused for the reply text below.
        val colorDisplayColor =  if(isSlideShow) ContextCompat.getColor(mView.baseActivity, R.color.white) else Color.parseColor(MyPreferences.themeColor)
        setActionBarColor(ContextCompat.getColor(mView.baseActivity, if(isSlideShow) R.color.black else R.color.white))
        setActionBarBackButtonColor(colorDisplayColor)
        setActionBarTitleColor(colorDisplayColor)

        if(isPostingAttachmentEnabled){
            setRightActionBarTitle(mView.baseActivity.getString(R.string.add_media))
            setRightActionBarTitleOnClickListener(View.OnClickListener {
                mView.getAttachmentsPresenter()?.onAttachMediaClicked(AttachmentDestination.User_Activity)
            })
            // Only enabled when the user is not read-only; MyPreferences.readOnly must be set, or
            // the !! throws.
            setEnableRightActionBarButton((isPostingAttachmentEnabled && !MyPreferences.readOnly!!))
        }
        mCommentsView?.setEnableCommentsDarkTheme(isSlideShow)
        mCommentsView?.setReplyTextColor(colorDisplayColor)

        //Hide posting message box if comments are disabled.
        setShowPostingLayout(isAttachmentCommentsEnabled())
    }

    /**
     * Calls the view directly, so the like button is hidden whatever setShowLikeButton would
     * decide.
     */
    override fun onReadOnlyAccess() {
        mView.setShowLikeButton(false)
    }

    /**
     * Installed only after the detail load finds the attachment not yet rated. loadAttachment
     * removes it again before each new request, so a rating from a stale page is not sent. isRated
     * must be non-null.
     */
    private fun setUpRatingListener(){
        mView.getRatingBar()?.setRatingListener(object :RatingListener{
            override fun finishedRating(value: Int){
                Logger.i(TAG, "finishedRating:%s".format(value))
                if(!getCurrentAttachment()?.isRated!!){
                    onRatingClicked(getCurrentAttachment()?.id.toString(), value)
                }
            }
        })
    }

    private fun removeRatingListener(){
        mView.getRatingBar()?.setRatingListener(null)
    }

    /**
     * The bar is locked while the request runs. On success, the returned ratingCount is passed to
     * the view and further rating is disabled. On failure, the bar is only unlocked, so the user
     * can try again.
     */
    private fun onRatingClicked(attachmentId: String, rating:Int) {
        mView.getRatingBar()?.setEnableRating(false)

        QualeVioApi.run { QualeVioApi.endpoints.rateAttachment(attachmentId, rating) }.subscribe({
            mView.getRatingBar()?.setEnableRating(true)

            if (it.data != null) {
                mView.onRatingComplete(it.data!!.ratingCount!!)
            }

            mView.getRatingBar()?.setRatingEnabled(false)
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.POSTED_RATING).withProperties(EventProperty.getRatingProperties(RatingType.Attachment,rating)))

        },{
            mView.getRatingBar()?.setEnableRating(true)
        })
    }

    //Check if user can post comments
    private fun isAttachmentCommentsEnabled(): Boolean {
       return isCommentingEnabled
    }

    override fun onApiError(error: String) {

    }

    /**
     * Both subscriptions are kept on the attachment itself, so they can be cancelled per page.
     * Flag, like and rating controls stay hidden until loadAttachment's response shows them.
     * Details are requested only for attachments that carry a contentId.
     */
    private fun onAttachmentLoaded(currentAttachment: Attachment) {
        if (isAttachmentCommentsEnabled()) {
            currentAttachment.commentSubscription = mView.getCommentsPresenter()?.loadAttachmentComments(currentAttachment.id.toString())
        }
        setShowMenuOptions(false)
        setShowLikeButton(false)
        setShowRating(false)
        if (currentAttachment.contentId != null) {
            currentAttachment.attachmentSubscription = loadAttachment(currentAttachment.id.toString())
        }
    }

    /**
     * One flag drives the adapter, the comments panel and the slider together; margins are always
     * reset to zero.
     */
    private fun setShowPostingLayout(showPostingLayout: Boolean) {
        mView.getGalleryAdapter()?.isPostingContent = showPostingLayout
        mCommentsView?.setShowPostingLayout(showPostingLayout)
        mView.setShowSliderView(showPostingLayout)
        mView.setGalleryViewMargins(0, 0, 0, 0)
    }


    override fun getActionBarTitle(): String? {
        return null
    }

    /**
     * In a slideshow the position is shown 1-based, e.g. currentPosition 2 of 5 files formats as
     * (3, 5). Otherwise only the count is shown, e.g. 5.
     */
    private fun getCurrentPagesTitle() : String {
        if(isSlideShow) {
            return mView.getActivity().getString(R.string.gallery_files_title).format(currentPosition + 1, numberOfFiles)
        } else {
            return mView.getActivity().getString(R.string.files_count_text_plural).format(numberOfFiles)
        }
    }

    /**
     * setAttachments runs before setCurrentPosition so the view already holds the pages it is
     * asked to show. The title needs numberOfFiles, so the count is stored first.
     */
    private fun processAttachments(attachments: ArrayList<Attachment>){
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.LOADED_GALLERY).withProperties(EventProperty.getGalleryViewProperties(galleryType!!, attachments.size)))
        numberOfFiles = attachments.size

        mView.setAttachments(attachments)
        setActionBarTitle(getCurrentPagesTitle())
        mView.setCurrentPosition(currentPosition)
    }

    /**
     * Reads the adapter's content, not the attachments field. With 3 items, position 3 returns
     * null. The adapter and its content must exist, or the !! throws.
     */
    private fun getCurrentAttachment() : Attachment? {
        val size = mView.getGalleryAdapter()?.mContent?.size!!
        if(size > currentPosition){
            return mView.getGalleryAdapter()?.mContent!!.get(currentPosition)
        } else {
            return null
        }
    }
    /**
     * The response is applied only if its id still equals the current page's attachment. If the
     * user swiped from page 1 to page 2 before page 1's details arrived, nothing is shown for page
     * 1. On an error response with a message, a deep-linked screen is closed.
     */
    private fun loadAttachment(attachmentId: String) : Subscription {
        setShowMenuOptions(false)
        removeRatingListener()
        return QualeVioApi.run { QualeVioApi.endpoints.getActivityAttachment(attachmentId) }.subscribe({
            // The error flag must be present, because the !! throws when it is null.
            if (it.error!! && it.errorMessage != null) {
                Toast.makeText(mView.baseActivity, APIStringsHelper.apiErrorToReadable(it.errorMessage), Toast.LENGTH_LONG).show()
                if (deepLink) {
                    mView.baseActivity.finish()
                }
            } else {
                val loadedAttachment = it.data?.contentAttachment
                val currentAttachment = getCurrentAttachment()
                if (currentAttachment?.id == loadedAttachment?.id ) {
                    mView.onAttachmentLiked(loadedAttachment!!.isLiked!!)
                    if(loadedAttachment.attachmentVotingType == ContentVotingType.RATING){
                        setShowRating(true)
                        // Already rated: show the stored score and keep the bar locked, with no
                        // listener attached.
                        if(loadedAttachment.isRated!! && getCurrentAttachment() != null && loadedAttachment.id == getCurrentAttachment()!!.id ) {
                            Logger.i(TAG, "Setting Rating for attachment: %s, and current attachemtId: %s".format(loadedAttachment.id, getCurrentAttachment()?.id))
                            mView.setRatingValue(loadedAttachment.ratedScore!!)

                            mView.getRatingBar()?.setRatingEnabled(false)
                            mView.getRatingBar()?.collapseImmediately()

                        }else {

                            // Not rated: reset and unlock the bar, then attach the listener so the
                            // next finished rating is sent. A rated case that reaches here still
                            // reports its score.
                            mView.getRatingBar()?.setRatingEnabled(true)
                            mView.getRatingBar()?.collapseImmediately()
                            mView.resetRating()

                            if(loadedAttachment.isRated!!){
                                mView.onRatingComplete(loadedAttachment.ratedScore!!)
                            }
                            setUpRatingListener()
                        }
                    }

                    mView.setShowCommentsButton(loadedAttachment.commentingEnabled!!)
                    // Like is offered only when commenting is enabled and the attachment's voting
                    // type is LIKE.
                    if (isCommentingEnabled && loadedAttachment.attachmentVotingType != null && loadedAttachment.attachmentVotingType == ContentVotingType.LIKE) {
                        setShowLikeButton(true)
                    }
                    // An already flagged attachment, or one with flagging disabled, never shows
                    // the flag item; otherwise the item follows isCommentingEnabled.
                    setShowMenuOptions(if (loadedAttachment.isFlagged || !loadedAttachment.flaggingEnabled)  false else isCommentingEnabled)
                }
            }
        }, {
            it.printStackTrace()
        })
    }

   fun setShowMenuOptions(show: Boolean) {
       // Has no effect until onCreateOptionsMenu has stored a menu.
       menu?.findItem(R.id.itemFlag)?.setVisible(show);
    }

    /**
     * Requests at most 1000 attachments for contentId. The loading view replaces the gallery until
     * any outcome, whether success, error response or failure, restores both.
     */
    fun loadAttachments() {
        setShowMenuOptions(false)
        mView.setShowLoading(true)
        mView.setShowGallery(false)
        QualeVioApi.run { QualeVioApi.endpoints.getActivityAttachments(contentId!!,1000) }.subscribe({
            if (it.error!! && it.errorMessage != null) {
                Toast.makeText(mView.baseActivity, APIStringsHelper.apiErrorToReadable(it.errorMessage), Toast.LENGTH_LONG).show()
                if (deepLink) {
                    mView.baseActivity.finish()
                }
                mView.setShowLoading(false)
                mView.setShowGallery(true)
            } else {
                // The list must reach currentPosition, because that element is opened next.
                attachments = it.data!!.attachments!!
                // Opened for one attachment (a notification): start on its page.
                attachments!!.indexOfFirst { attachment -> attachment.id == attachmentId }.takeIf { index -> index >= 0 }?.let { index -> currentPosition = index }
                processAttachments(attachments!!)
                onAttachmentLoaded(attachments!![currentPosition])
                mView.setShowLoading(false)
                mView.setShowGallery(true)
            }
        }, {
            mView.setShowGallery(true)
            mView.setShowLoading(false)
        })
    }

    /**
     * Cancels only the current page's loads; other pages' loads are cancelled through
     * onGalleryPageDestroyedEvent.
     */
    fun onDestroy() {
        getCurrentAttachment()?.attachmentSubscription?.unsubscribe()
        getCurrentAttachment()?.commentSubscription?.unsubscribe()
    }

    fun onCreateOptionsMenu(menu: Menu?, menuInflater: MenuInflater) {
        // Without contentId no menu is kept, so setShowMenuOptions does nothing on this screen.
        if (contentId != null && menu != null) {
            this.menu = menu
            menuInflater.inflate(R.menu.gallery_menu, menu)
        }
    }

    fun onOptionMenuSelected(itemId: Int) {
        if (itemId == R.id.itemFlag) {
            flagAttachment(getCurrentAttachment()?.id.toString())
        }
    }

    /**
     * Asks for a free-text reason, and only OK sends it with contentId and this attachment id. On
     * success the flag item is hidden; on failure the stack trace is only printed.
     */
    private fun flagAttachment(attachmentId: String) {
        val builder = AlertDialog.Builder(mView.getActivity())
        builder.setTitle(mView.getActivity().getString(R.string.why_flag))
        val input = EditText(mView.getActivity())
        builder.setView(input)
        KeyboardHelper.showKeyboard(mView.getActivity(), input)
        builder.setPositiveButton(mView.getActivity().getString(R.string.ok_txt)) { _, _ ->
            mView.getActivity().runOnUiThread{
                KeyboardHelper.hideSoftKeyboard(mView.getActivity(), input)
            }
            QualeVioApi.run { QualeVioApi.endpoints.flagContentAttachment(contentId!!, attachmentId, input.text.toString()) }.subscribe({ mView.onFlagDone()
            setShowMenuOptions(false)
            },{
                it.printStackTrace()
            })
        }
        builder.setNegativeButton(mView.getActivity().getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    /**
     * Read-only access always forces the button hidden, whatever value is passed. setShowRating
     * below follows the same rule.
     */
    fun setShowLikeButton(value: Boolean) {
        if(!MyPreferences.readOnly!!) {
            mView.setShowLikeButton(value)
        } else {
            mView.setShowLikeButton(false)
        }
    }
    fun setShowRating(value: Boolean) {
        if(!MyPreferences.readOnly!!) {
            mView.setShowRating(value)
        } else {
            mView.setShowRating(false)
        }
    }

    fun postAttachmentComment(message: String) {
        // Indexes the attachments field, not the adapter, so that list must reach currentPosition.
        val currentAttachment = attachments!![currentPosition]
        Logger.i(TAG, "postAttachmentComment: %s currentAttachment id: %s".format(message, currentAttachment.id))
        mView.getCommentsPresenter()?.onPostAttachmentCommentClicked(message, currentAttachment.id.toString())
    }

    /**
     * The close button shows only below 10 percent: 5 shows it, and 10 hides it.
     */
    fun onSlide(percent: Float) {
        Logger.i(TAG, "onSlide: %s".format(percent))

        if(percent < 10f){
            mView.setShowCloseCommentsViewButton(true)
        }else {
            mView.setShowCloseCommentsViewButton(false)
        }
    }

    fun onSlideClickListener() {
        // getSlider must return a view here, or the !! throws; show is called only when the slider
        // is not already showing.
        if (!mView.getSlider()!!.isShowing) {
            mView.getSlider()?.show()
        }
    }

    fun onCloseCommentsClicked() {
        KeyboardHelper.hideSoftKeyboard(mView.getActivity())
        //Allow keyboard to be hidden before sliding the comments view down.
        val timeout = if(KeyboardHelper.isKeyboardShowing) 350L else 0L
        Handler().postDelayed({
            mView.setSlideCommentsViewDown()
        }, timeout)

    }

    /**
     * On success the view is marked liked without re-reading the like count; on failure the stack
     * trace is only printed.
     */
    fun onLikeClicked() {
        QualeVioApi.run { QualeVioApi.endpoints.likeContentAttachment(contentId!!, getCurrentAttachment()?.id.toString()) }.subscribe({
            Logger.i(TAG, "liked content:%s".format(it.data?.likeCount))
            mView.onAttachmentLiked(true)
        },{
            it.printStackTrace()
        })
    }

    fun onCommentsLoaded(comments: ArrayList<Comment>) {
        // Stored so onDeletedCommentEvent can count down from it, e.g. 5 loaded becomes 4 after
        // one deletion.
        commentsCount = comments.size
        mView.setCommentsTitle(mView.baseActivity.resources.getString(R.string.view_comments).format(comments.size))
        mCommentsView?.setShowLoadingComments(false)
    }

    fun clearComments(){
        mCommentsView?.clearComments()
        mView.setCommentsTitle(mView.baseActivity.resources.getString(R.string.view_comments).format(0))

    }

    /**
     * Clears the previous page's comments and hides the comment and rating controls, so stale
     * state does not show while the new page loads.
     */
    fun onPreLoadAttachment(){
        clearComments()
        mView.setShowCommentsButton(false)
        setShowRating(false)
    }

    fun onPageSelected(position: Int) {

        Logger.i(TAG, "onPageSelected: currentPosition: %s".format(position))
        // Set first, because the title, the onPreLoadAttachment call and getCurrentAttachment all
        // read the new position.
        currentPosition = position

        onPreLoadAttachment()
        setActionBarTitle(getCurrentPagesTitle())

        if(getCurrentAttachment() != null){
            // The bar is unlocked but rating stays off until loadAttachment's response says this
            // attachment can be rated.
            mView.getRatingBar()?.setEnableRating(true)
            mView.getRatingBar()?.setRatingEnabled(false)

            onAttachmentLoaded(getCurrentAttachment()!!)
        }
    }

    /**
     * The control for the attachment's voting type shows from 80 percent up: at 80 it shows, at 79
     * it hides.
     */
    fun onBannerSlideUp(percent: Float) {
        Log.i("SlideUp", "percent: %s" + percent)
        if(getCurrentAttachment()?.attachmentVotingType == ContentVotingType.LIKE ) {
            setShowLikeButton(percent >= 80)
        }
        if(getCurrentAttachment()?.attachmentVotingType == ContentVotingType.RATING ) {
            setShowRating(percent >= 80)
        }
    }

    fun onGalleryPageDestroyedEvent(galleryPageDestroyedEvent: GalleryPageDestroyedEvent) {
        val content = mView.getGalleryAdapter()?.mContent
        // The event's position must lie inside the adapter content, or get throws.
        val contentAttachment = content!!.get(galleryPageDestroyedEvent.position)
        Logger.i(TAG, "Un-subscribing from listening to loading comments for attachmentId: %s".format(contentAttachment.id))
        contentAttachment.commentSubscription?.unsubscribe()
        contentAttachment.attachmentSubscription?.unsubscribe()
    }

    fun onDeletedCommentEvent(deletedComment: DeletedCommentEvent) {
        Logger.i(TAG, "onDeletedCommentEvent")
        val currentAttachment = getCurrentAttachment()
        // The title is only adjusted once the deletion has finished and only for the current
        // attachment. It counts down from the last load: with 5 loaded, it shows 4.
        if (!deletedComment.loading && currentAttachment?.id.toString().contentEquals(deletedComment.id!!) ) {
            commentsCount -= 1
            mView.setCommentsTitle(mView.baseActivity.getString(R.string.view_comments).format(commentsCount))
        }
    }

}
