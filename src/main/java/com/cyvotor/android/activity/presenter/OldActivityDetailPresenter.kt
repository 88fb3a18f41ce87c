/*
 * Drives a content-detail screen. It loads a content item, then its surveys for moderator content,
 * then its attachments, and pushes visibility, text, rating, like, comment and photo state into
 * the view. The fields activityApiResponse and isGeoLocked are set from the first response, and
 * the survey, attachment, rating, comment and result handlers read them afterwards. Flagging,
 * rating and liking each make one API call and update the view when it succeeds. Bus events and
 * onActivityResult adjust the comment count, reload after a photo upload, or close the screen
 * around required surveys, and the video-session callbacks report a session id and log analytics.
 */
package com.cyvotor.android.activity.presenter

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.view.OldActivityDetailView
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.AttachmentsApiResponse
import com.cyvotor.android.api.model.ContentBean
import com.cyvotor.android.api.model.ContentVotingType
import com.cyvotor.android.api.model.SurveyType
import com.cyvotor.android.api.model.SurveysApiResponse
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.OldCommentsActivity
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.FinishedSurveyEvent
import com.cyvotor.android.events.NewLikeEvent
import com.cyvotor.android.events.UploadedPhotoInActivityEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.constructActivitySubTitle
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.LikeType
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RatingListener
import com.cyvotor.android.helper.RatingType
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Every UI change goes through mView, and the same view is handed to BasePresenter.
 */
class OldActivityDetailPresenter(var mView: OldActivityDetailView) : BasePresenter(mView) {

    val TAG = "ActivityDetailPresenter"
    /**
     * Every API call below unwraps this with !!, so onCreateChild finishes the screen and skips
     * loading when the bundle has no "contentId".
     */
    var contentId : String? = null
    var surveysApiResponse: ApiResponse<SurveysApiResponse>? = null
    var activityApiResponse: ApiResponse<ContentBean>? = null
    var attachmentsApiResponse: ApiResponse<AttachmentsApiResponse>? = null
    /**
     * This decides whether surveys are fetched and whether the flag button is set from the
     * response. It also picks the analytics rating and like types, and it is forwarded to the
     * comments screen.
     */
    var isModContent = false
    /**
     * Set only when an untaken required survey is opened; onActivityResult finishes the screen if
     * that survey comes back unfinished.
     */
    var hasRequiredSurvey = false

    var isShowingSurvey = false
    /**
     * Result of processGeoLockedActivity for the latest content response; while it is true, survey
     * and attachment responses are stored but not displayed.
     */
    var isGeoLocked = false


    /**
     * Expects the "contentId" and "isModContent" keys that onSaveInstanceState writes. Flags are
     * reset and content hidden before loading so partly filled views are not shown.
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        contentId = savedInstance?.getString("contentId")
        isModContent = savedInstance?.getBoolean("isModContent", false)!!
        if(contentId == null){
            mView.baseActivity.finish()
        }
        hasRequiredSurvey = false
        isShowingSurvey = false
        // Hides content and shows the loading indicator; the doOnCompleted step in loadActivity or
        // a geo-locked response reverses this.
        setShowContent(false)
        setShowActionBar(false)
        setupThemeUI()
        // The listener submits a rating only while the loaded content is not already rated, so it
        // depends on activityApiResponse having been filled by loadActivity.
        setUpRatingListener()
        if(contentId != null)
            loadActivity()
    }

    override fun getActionBarTitle(): String {
        return mView.baseActivity.resources.getString(R.string.activity_title)
    }



    /**
     * Hides like and rating controls; onLikeClicked also checks the read-only preference on its
     * own, so a tap still meets a toast.
     */
    override fun onReadOnlyAccess() {
        mView.setShowLikeButton(false)
        mView.setShowRating(false)

    }

    // Loads the activity, then its surveys (moderator content only), then its attachments
    fun loadActivity(){
        // Only built here; nothing is requested until concatCalls is subscribed below.
        val activityCall = QualeVioApi.run { QualeVioApi.endpoints.getContent(contentId!!) }

        // Fills the second concat slot for non-moderator content so the sequence keeps the same
        // shape, and the type checks in the handler decide whether its emission triggers anything.
        val activityObservable = Observable.just(ApiResponse<Any>())
            .observeOn(AndroidSchedulers.mainThread())

        // concat subscribes to this request only after the content and survey steps have
        // completed.
        var attachmentsCall = QualeVioApi.run { QualeVioApi.endpoints.getActivityAttachments(contentId!!, 1000) }

        // Elapsed time is logged when the attachments arrive, which is the last step. For example,
        // a start at 1000 ms and an arrival at 1850 ms logs 850, the time for all three calls.
        var timeBegin = System.currentTimeMillis()

        // concat subscribes to each call only after the previous one completes, so responses
        // arrive as activity, surveys, attachments. The later handlers rely on this order, because
        // they read isGeoLocked and activityApiResponse set by the first step. doOnCompleted fires
        // only if all three complete, so on an error the error handler ends the loading state.
        val concatCalls = Observable.concat(activityCall,
                    if(isModContent) QualeVioApi.run { QualeVioApi.endpoints.getActivitySurveys(contentId!!) } else activityObservable,
                    attachmentsCall).doOnCompleted {

                setShowContent(true)

        }
        // One handler serves all three responses and dispatches on the runtime type of data,
        // because concat emits them as a single stream.
        concatCalls.subscribe({ tResponse ->

            if(tResponse.data is ContentBean){
                // This cast is unchecked because of generic erasure; the is-check on data above is
                // what makes it hold.
                val activityApiResponse = tResponse as ApiResponse<ContentBean>
                this.activityApiResponse = activityApiResponse
                // Hidden first, so processGeoLockedActivity decides afresh on each load; it
                // re-shows the message only for enabled but unlocked content.
                mView.setShowGeoUnLockedMessageLayout(false)
                isGeoLocked = processGeoLockedActivity(activityApiResponse)
                if(!isGeoLocked){
                    processActivityApiResponse(activityApiResponse)
                }

                // Must stay after processActivityApiResponse, which may have shown the like
                // button, so that archived content always ends with it hidden.
                if(activityApiResponse.data?.content?.isArchived!!){
                    mView.setShowLikeButton(false)
                }
            }

            if(tResponse.data is SurveysApiResponse){
                val surveysApiResponse = tResponse as ApiResponse<SurveysApiResponse>
                this.surveysApiResponse = surveysApiResponse
                // The response is kept in the field even when locked, and only its display is
                // skipped.
                if(!isGeoLocked)
                    processSurveysApiResponse(surveysApiResponse)
            }

            if(tResponse.data is AttachmentsApiResponse){
                val time = System.currentTimeMillis() - timeBegin
                Logger.i(TAG, String.format("Time After Execution - LoadActivity: %s", time))
                val attachmentsApiResponse = tResponse as ApiResponse<AttachmentsApiResponse>
                this.attachmentsApiResponse = attachmentsApiResponse
                if(!isGeoLocked)
                    processAttachmentsApiResponse(attachmentsApiResponse)
            }


        }, { error ->
                error.printStackTrace()
                mView.setShowLoading(false)
                Toast.makeText(mView.baseActivity, error.localizedMessage ?: mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
        })
    }


    /**
     * Content and loading indicator are always set to opposite visibility.
     */
    private fun setShowContent(bShow: Boolean) {
        mView.setShowContent(bShow)
        mView.setShowLoading(!bShow)
    }

    private fun setupThemeUI() {
        // Color.parseColor throws IllegalArgumentException if the stored theme color string is not
        // in a recognised format.
        mView.setCommentsButtonBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))
        mView.setGeoUnlockButtonBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))
    }


    /*
     * Check if content is Geolocked and Locked, so we have to paint related views
     */
    private fun processGeoLockedActivity(activityApiResponse: ApiResponse<ContentBean>): Boolean {
        // Three outcomes are possible. A null map or disabled geolocation returns false with no
        // view change. Enabled and locked shows only the title and preview text, ends loading and
        // returns true. Enabled but unlocked shows the unlocked message and returns false, so
        // normal processing runs.
        if(activityApiResponse.data?.geoLocationMap != null){
            if(activityApiResponse.data?.geoLocationMap?.geoLocationEnabled == true){
                if(activityApiResponse.data?.geoLocationMap?.geoLocationEnabled == true){
                    if(activityApiResponse.data?.geoLocationMap?.geoLocationLocked == true){
                        setShowContent(true)
                        mView.setShowDescriptionText(true)
                        mView.setShowSurveyTitle(false)
                        mView.setShowSurveys(false)
                        mView.setShowPhotosGridView(false)
                        mView.setShowPhotosTitle(false)
                        mView.setShowDescriptionBlocks(false)
                        mView.setShowRating(false)
                        mView.setShowLikeButton(false)
                        mView.setTitle(activityApiResponse.data?.content?.title!!)
                        val descrip = activityApiResponse.data?.geoLocationMap?.geoLocationPreviewText
                        if(descrip != null){
                            mView.setDescription(HtmlHelper.fromHtml(descrip))
                        }
                        mView.setShowUnlockGeoContentButton(true)
                        // The locked layout counts as finished, so loading ends here without
                        // waiting for the rest of the chain.
                        mView.setShowLoading(false)
                        return true
                    }
                }
                mView.setShowGeoUnLockedMessageLayout(true)
            }
        }
        return false
    }

    /**
     * When the response carries the error flag, the views are left untouched, but the analytics
     * event at the end is still logged.
     */
    private fun processActivityApiResponse(activityApiResponse: ApiResponse<ContentBean>){

        if(!activityApiResponse.error){

            // show and hide views and ratings and likes and description
            if(!isModContent){
                // The flag button is only set up, and therefore only made visible, for
                // non-moderator content.
                setActivityFlagged(activityApiResponse.data?.content?.isFlagged!!)
            }

            if(activityApiResponse.data?.content?.widgetCover != null){
                mView.setThumbnailImage(activityApiResponse.data?.content?.widgetCover!!)
            }

            // This is an initial value that the voting-type block further down overrides either
            // way.
            mView.setShowLikeButton(!activityApiResponse.data?.content?.isLiked!!)


            mView.ratingBar.collapseImmediately()

            // The description text itself is shown only when there are no hyperlinked items and a
            // plain description exists.
            mView.setShowDescriptionBlocks(true)

            // Check if is hyper linked description and keywords
            if(activityApiResponse.data?.content?.descriptionHyperMessage != null
                    && activityApiResponse.data?.content?.descriptionHyperMessage?.hyperItems != null){

            } else {
                if(activityApiResponse.data?.content?.description != null){

                    mView.setShowDescriptionText(true)
                }
            }

            // The text is always assigned; whether it is visible was decided above.
            mView.setDescription(HtmlHelper.fromHtml(activityApiResponse.data?.content?.description))
            mView.setTitle(activityApiResponse.data?.content?.title!!)
            // The subtitle is built from the whole content object by constructActivitySubTitle.
            mView.setSubTitle(constructActivitySubTitle(activityApiResponse.data?.content!!))

            if(activityApiResponse.data?.content?.descriptionHyperMessage != null
                    && activityApiResponse.data?.content?.descriptionHyperMessage?.hyperItems != null){
                mView.onDescriptionBlocksLoaded(activityApiResponse.data?.content?.descriptionHyperMessage?.hyperItems!!)
            }

            // RATING
            if(activityApiResponse.data?.content?.contentVotingType == ContentVotingType.RATING){
                mView.ratingBar.collapseImmediately()
                mView.setShowRating(true)
                if(activityApiResponse.data?.content?.isRated == true){
                    mView.setRatingValue(activityApiResponse.data?.content!!.ratedScore)
                    mView.ratingBar.setRatingEnabled(false)
                }
            } else {
                mView.setShowRating(false)
            }

            // Comments
            mView.setShowCommentsButton(activityApiResponse.data?.content?.commentingEnabled == true)
            if(activityApiResponse.data?.content?.commentingEnabled == true){
                // For example, a commentCount of 3 gives the view_comments string formatted with
                // "3", and 0 gives the add_comment string.
                mView.setCommentsButtonTitle(if(activityApiResponse.data?.content?.commentCount!! > 0) String.format(mView.baseActivity.getString(R.string.view_comments),
                        activityApiResponse.data?.content?.commentCount.toString()) else mView.baseActivity.getString(R.string.add_comment))
            }

            // Likes
            if(activityApiResponse.data?.content?.contentVotingType == ContentVotingType.LIKE){
                // Only LIKE voting shows the like button, with its liked state taken from the
                // response.
                mView.setShowLikeButton(true)
                mView.onActivityLiked(activityApiResponse.data?.content?.isLiked == true)
            } else {
                mView.setShowLikeButton(false)
            }


        }


        // This is logged even for error responses and uses data with !!.
        val analyticsManager = FCApp.getAnalyticsManager()
        analyticsManager?.logEvent(EventDetails(EventName.LOADED_ACTIVITY)
            .withProperties(EventProperty.getLoadedActivityProperties(isModContent, activityApiResponse.data!!)))
    }


    /**
     * Each required survey the user has not taken triggers its own showSurvey call while the
     * content is unlocked. A taken required survey closes the screen when content landing is
     * disabled, which reads the content response that concat delivered earlier.
     */
    private fun processSurveysApiResponse(surveysApiResponse: ApiResponse<SurveysApiResponse>?){
        if(surveysApiResponse?.data?.surveys != null){
            for (survey in surveysApiResponse.data?.surveys!!) {
                if(survey.type == SurveyType.REQUIRED && survey.takenByUser == false && !isGeoLocked){
                    hasRequiredSurvey = true
                    isShowingSurvey = true

                    WebViewHelper.showSurvey(mView.baseActivity, survey.link)

                } else if(survey.type == SurveyType.REQUIRED && survey.takenByUser == true){
                    if(activityApiResponse?.data?.content?.contentLandingDisabled!!){
                        mView.baseActivity.finish()
                    }
                }
            }
            // The list is cleared before it is repopulated so a reload does not duplicate surveys.
            mView.clearSurveys()
            mView.onActivitySurveysLoaded(surveysApiResponse.data?.surveys!!)
            // The survey section is shown only for a non-empty list and unlocked content;
            // otherwise its visibility is left as it was.
            if(surveysApiResponse.data?.surveys?.isNotEmpty()!! && !isGeoLocked){
                mView.setShowSurveyTitle(true)
                mView.setShowSurveys(true)
            }
        }
    }


    /*
     * Process Photos list; the photos section is shown when posting is allowed
     * or there is at least one attachment
     */
    private fun processAttachmentsApiResponse(attachmentsApiResponse: ApiResponse<AttachmentsApiResponse>?){
        // The field is stored here as well as by the caller, so any direct call keeps it current.
        this.attachmentsApiResponse = attachmentsApiResponse

        // A missing attachment list is treated as empty.
        var attachList = ArrayList<Attachment>()
        if(attachmentsApiResponse?.data?.attachments != null){
            attachList = attachmentsApiResponse.data?.attachments!!
        }

        mView.attachments.clear()
        // Read from the content response, which concat guarantees arrived before the attachments.
        val bAllowPostingAttachments: Boolean = activityApiResponse?.data?.content?.attachToContentEnabled == true
        mView.onAttachmentsLoaded(bAllowPostingAttachments, isModContent, attachList)
        if(!isGeoLocked){
            // This reduces to posting allowed or at least one attachment. For example, posting
            // disabled with zero attachments leaves the section's visibility unchanged.
            if(bAllowPostingAttachments || (!bAllowPostingAttachments && !attachList.isEmpty())){
                mView.setShowPhotosTitle(true)
                mView.setShowPhotosGridView(true)
            }
        }
    }



    private fun setUpRatingListener() {
            // Rating completion is ignored when the loaded content is already rated.
            mView.ratingBar.setRatingListener(object : RatingListener {
            override fun finishedRating(value: Int) {
                if(!activityApiResponse?.data?.content!!.isRated){
                    onRatingClicked(value)
                }
            }
        })
    }

    fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        // These keys must match the ones read in onCreateChild and onRestoreInstanceState.
        outState?.putString("contentId", contentId)
        outState?.putBoolean("isModContent", isModContent)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?){
        contentId = savedInstanceState?.getString("contentId")
        isModContent = savedInstanceState?.getBoolean("isModContent", false)!!
    }


    /**
     * Opens a dialog with a free-text reason. OK logs analytics before sending, whatever the
     * outcome, then flags the content. Only a success without an error flag marks the button
     * flagged, and Cancel makes no request.
     */
    fun flagActivity(){

        val builder = AlertDialog.Builder(mView.baseActivity)

        builder.setTitle(mView.baseActivity.getString(R.string.report_concern))

        val input = EditText(mView.baseActivity)
        input.hint = mView.baseActivity.getString(R.string.why_flag)
        builder.setView(input)
        // The keyboard is requested while the dialog is built so the reason field can be typed
        // into at once.
        KeyboardHelper.showKeyboard(mView.baseActivity, input)

        builder.setPositiveButton(mView.baseActivity.getString(R.string.ok_txt)) { dialog, which ->
            mView.baseActivity.runOnUiThread {
                KeyboardHelper.hideSoftKeyboard(mView.baseActivity, input)
            }
            val analyticsManager = FCApp.getAnalyticsManager()
            analyticsManager?.logEvent(EventDetails(EventName.FLAGGED_ACTIVITY))
            val observable = QualeVioApi.run { QualeVioApi.endpoints.flagContent(contentId!!, input.text.toString()) }
            observable.subscribe({ response ->
                if (!response.error){
                    setActivityFlagged(true)
                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.thank_you_for_flagging), Toast.LENGTH_LONG).show()
                }

            }, { error ->
                error.printStackTrace()
                Toast.makeText(mView.baseActivity, error.localizedMessage ?: mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
            })
        }
        builder.setNegativeButton(mView.baseActivity.getString(R.string.cancel)) { dialog, which -> dialog.cancel() }

        builder.show()

    }

    /**
     * Flagged content shows the selected icon with the button disabled, so it cannot be flagged
     * twice; the button is always made visible.
     */
    fun setActivityFlagged(isFlagged: Boolean){
        mView.setFlagButtonResource(if(isFlagged) R.drawable.flag_selected else R.drawable.flag_default)
        mView.setEnableFlagButton(!isFlagged)
        mView.setShowFlagButton(true)

    }

    fun onCommentsClicked(){
        val intent = Intent(mView.baseActivity, OldCommentsActivity::class.java)
        intent.putExtra("contentId", contentId)
        // isModContent is sent as the string "true" or "false". The other extras are null when no
        // content response is loaded, and commenting is enabled only for content that is not
        // archived.
        intent.putExtra("isModContent", isModContent.toString())
        intent.putExtra("isPostingAttachmentEnabled", activityApiResponse?.data?.content?.attachToCommentsEnabled)

        intent.putExtra("privateCommentsEnabled", activityApiResponse?.data?.content?.isPrivateCommentsAllowed)
        intent.putExtra("isCommentingEnabled", activityApiResponse?.data?.content?.let { !it.isArchived })
        mView.baseActivity.startActivity(intent)
    }


    /**
     * A success with data shows the new rating count and disables the bar. An error is only
     * printed, so the bar stays enabled for another try.
     */
    fun onRatingClicked(rating: Int) {

        val observable = QualeVioApi.run { QualeVioApi.endpoints.rateActivity(contentId!!, rating) }
        observable.subscribe({ response ->
            if(response.data != null){
                mView.onRatingComplete(response.data?.ratingCount!!)
                mView.ratingBar.setRatingEnabled(false)
                val analyticsManager = FCApp.getAnalyticsManager()
                analyticsManager?.logEvent(EventDetails(EventName.POSTED_RATING)
                    .withProperties(EventProperty.getRatingProperties(if(isModContent) RatingType.Mod_Activity else RatingType.User_Activity, rating)))
            }
        }, { error ->
            error.printStackTrace()
        })

    }

    fun onLikeClicked() {
        // Disabled before anything else so a second tap cannot send a second like. Only a failed
        // like request re-enables it.
        mView.setEnableLikeButton(false)
        // In read-only mode only a toast is shown, and the button stays disabled from the line
        // above.
        if(MyPreferences.getReadOnly()){
            Toast.makeText(mView.baseActivity, mView.baseActivity
                .getString(R.string.no_like_only_read), Toast.LENGTH_LONG).show()
        } else {
            val observable = QualeVioApi.run { QualeVioApi.endpoints.likeContent(contentId!!) }
            observable.subscribe({ response ->
                Logger.i(TAG, String.format("liked content:%s", response.data?.id))
                mView.onActivityLiked(true)
                // Posts the new like count so other screens listening on the bus can update the
                // same content.
                BusProvider.post(NewLikeEvent(contentId!!, response.data?.likeCount!!))
                val analyticsManager = FCApp.getAnalyticsManager()
                analyticsManager?.logEvent(EventDetails(EventName.POSTED_LIKE)
                    .withProperties(EventProperty.getLikeProperty(if(isModContent) LikeType.Mod_Activity else LikeType.User_Activity)))
            }, { error ->
                    error.printStackTrace()
                    mView.setEnableLikeButton(true)
                    Toast.makeText(mView.baseActivity, error.localizedMessage ?: mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
            })
        }
    }

    fun onUnlockGeoContentClicked() {
    }

    fun onCommentPostedEvent(event : CommentPostedEvent){
        // Updates the locally held count without reloading, for example 4 becomes 5, and the title
        // is formatted with the new count.
        activityApiResponse?.data?.content?.commentCount = activityApiResponse?.data?.content?.commentCount?.plus(1)!!
        mView.setCommentsButtonTitle(String.format(mView.baseActivity.getString(R.string.view_comments), activityApiResponse?.data?.content?.commentCount))
    }



    /**
     * When data is non-null, getBooleanExtra never returns null, so the check only guards against
     * a missing Intent. An unfinished result while a required survey is open finishes the screen.
     * A finished survey finishes it only when content landing is disabled.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var bFinishedSurvey = false
        Logger.i(TAG, "onActivityResult")
        if(data?.getBooleanExtra("finishedSurvey", false) != null){
            bFinishedSurvey = data.getBooleanExtra("finishedSurvey", false)
        }
        val urlSurveyFinished =data?.getStringExtra("url")
        Logger.i(TAG, String.format("onActivityResult, finishedSurvey: %s, url: %s", bFinishedSurvey, urlSurveyFinished))
        /*
         * Leaving a required survey unfinished closes the activity
         */
        if(!bFinishedSurvey && hasRequiredSurvey){
            mView.baseActivity.finish()
        } else if(bFinishedSurvey){
            if(activityApiResponse?.data?.content?.contentLandingDisabled!!){
                mView.baseActivity.finish()
            }
        }

        if(urlSurveyFinished != null){
            // Posted even when the screen was just asked to finish, since finish does not return
            // early from this method.
            BusProvider.post(FinishedSurveyEvent(urlSurveyFinished))
        }
    }



    fun onBackButtonClicked() {
        mView.baseActivity.onBackPressed()
    }

    /**
     * While an upload runs, content is hidden behind the loading indicator; when it ends,
     * everything is reloaded so the new photo appears.
     */
    fun onUploadedPhotoInActivityEvent(event: UploadedPhotoInActivityEvent){
        if(event.isUploading){
            mView.setShowLoading(true)
            setShowContent(false)
        } else {
            // loadActivity only starts asynchronous calls, so content is shown at once and
            // refilled as each response arrives.
            loadActivity()
            mView.setShowLoading(false)
            setShowContent(true)
        }
    }

    fun onTwillioConnected(sid: String) {
        // Reports the connected session id along with the stored interview slot id; success and
        // error are only logged.
        val observable = QualeVioApi.run { QualeVioApi.endpoints.updateMemberVideoSession(sid, MyPreferences.getInterviewTimeSlotId()!!) }

        observable.subscribe({ response ->
            Logger.i(TAG, "success updating video sessionSid")
        }, { error ->
            error.printStackTrace()
        })

        // Logged straight after the request starts, without waiting for its result.
        val analyticsManager = FCApp.getAnalyticsManager()
        analyticsManager?.logEvent(EventDetails(EventName.FC_LIVE_CONNECT)
            .withProperties(EventProperty.getVideoInterviewProperties(MyPreferences.getInterviewTimeSlotId()!!, MyPreferences.getInterviewType())))
    }

    fun onScreenSharingStarted() {
        // All video-session events share the same slot-id and interview-type properties; each
        // unwraps the stored slot id with !!.
        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SCREEN_SHARE_START)
            .withProperties(EventProperty.getVideoInterviewProperties(MyPreferences.getInterviewTimeSlotId()!!, MyPreferences.getInterviewType())))
    }


    fun onTwillioDisconnected() {
        val analyticsManager = FCApp.getAnalyticsManager()
        analyticsManager?.logEvent(EventDetails(EventName.FC_LIVE_DISCONNECT)
            .withProperties(EventProperty.getVideoInterviewProperties(MyPreferences.getInterviewTimeSlotId()!!, MyPreferences.getInterviewType())))
    }
    fun onTwillioFailedToConnect() {
        val analyticsManager = FCApp.getAnalyticsManager()
        analyticsManager?.logEvent(EventDetails(EventName.FC_LIVE_CONNECT_FAIL)
            .withProperties(EventProperty.getVideoInterviewProperties(MyPreferences.getInterviewTimeSlotId()!!, MyPreferences.getInterviewType())))
    }

    fun onDeletedCommentEvent() {
        Logger.i(TAG, "onDeletedCommentEvent")
        // Mirrors onCommentPostedEvent in the other direction, for example 5 becomes 4, with the
        // title formatted from the new count.
        activityApiResponse?.data?.content?.commentCount = activityApiResponse?.data?.content?.commentCount?.minus(1)!!
        mView.setCommentsButtonTitle(String.format(mView.baseActivity.getString(R.string.view_comments), activityApiResponse?.data?.content?.commentCount))
    }

    /*
    * Goes back when the back key is pressed while a required survey is showing
    */
    private var surveyWebViewKeyListener = DialogInterface.OnKeyListener { dialog, keyCode, event ->
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Acts only on key-down so a single press does not go back twice, and returns false so
            // the dialog still handles the key itself.
            if (hasRequiredSurvey && isShowingSurvey && keyCode == KeyEvent.KEYCODE_BACK) {
                mView.baseActivity.onBackPressed()
            }
        }
        false
    }



    override fun onApiError(error: String) {
    }
}
