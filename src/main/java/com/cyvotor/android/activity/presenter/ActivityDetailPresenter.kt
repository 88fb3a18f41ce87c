/*
 * Drives an activity detail screen. It reads the content id and flags from the launch bundle,
 * fetches the content, and fills an ActivityDetailView with the title, description, rating or like
 * control, surveys, attachments and comments. Control passes from onCreateChild to loadActivity,
 * which stores the response in activityApiResponse and hands it to ActivityRouter. Later handlers
 * read that stored response, so it must be set before the survey, attachment and comment handlers
 * run. Shared flags such as isArchived, isGeoLocked, isDisqualified and the posting switches
 * decide which sections appear, while user actions and bus events call the API and update the view
 * or the cached comment count.
 */
package com.cyvotor.android.activity.presenter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.view.ActivityDetailView
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.AttachmentsApiResponse
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.CommentsListBean
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentBean
import com.cyvotor.android.api.model.ContentVotingType
import com.cyvotor.android.api.model.RatingCount
import com.cyvotor.android.api.model.SurveyType
import com.cyvotor.android.api.model.SurveysApiResponse
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.CommentsHelper
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.FinishedSurveyEvent
import com.cyvotor.android.events.NewLikeEvent
import com.cyvotor.android.events.UploadedPhotoInActivityEvent
import com.cyvotor.android.gallery.GridActivity
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.GalleryType
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.LikeType
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RatingListener
import com.cyvotor.android.helper.RatingType
import com.cyvotor.android.helper.RxUtils
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.helper.constructActivitySubTitle
import com.cyvotor.android.library.R
import com.cyvotor.android.rich_media.ActivityRouter
import com.google.gson.GsonBuilder

import java.util.ArrayList

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Keeps the view it was built with in mView and keeps the latest API responses as nullable fields,
 * so handlers that run later can read what earlier requests returned.
 */
class ActivityDetailPresenter(view: ActivityDetailView) : BasePresenter(view) {
    val TAG = "ActivityDetailPresenter"
    /**
     * Comes from the launch bundle or restored state. Every API call here dereferences it with !!,
     * so it must be non-null before loadActivity or any click handler runs.
     */
    var contentId: String? = null
    var mView = view

    /**
     * Set from the concatenated secondary load, and only when a response whose data is a
     * SurveysApiResponse arrives.
     */
    var surveysApiResponse: ApiResponse<SurveysApiResponse>? = null
    /**
     * Becomes true only when a required, untaken survey is opened, and is reset to false on each
     * onCreateChild.
     */
    var isShowingSurvey: Boolean = false
    var attachmentsApiResponse: ApiResponse<AttachmentsApiResponse>? = null

    /**
     * Set by loadActivity before routing. The comment, survey, rating and event handlers read it,
     * most of them with !!.
     */
    var activityApiResponse: ApiResponse<ContentBean>? = null


    /**
     * Stays null when loadActivityComments is false, because comment responses are then ignored.
     */
    var commentsApiResponse: ApiResponse<CommentsListBean>? = null


    private var commentId: String? = null

    /**
     * When false, comment responses from loadSurveysAttachmentsAndComments are dropped, so the
     * comments section is never filled for this screen.
     */
    var loadActivityComments: Boolean = true


    /**
     * Read by the comment, survey and attachment handlers to turn off replies, posting, file
     * actions and survey processing, and to let members see comments.
     */
    var isArchived: Boolean = false
    /**
     * Routes the next onActivityResult to the comments and attachment presenters instead of the
     * survey and content path. It is set in onAddCommentsAttachmentClicked and cleared at the end
     * of every onActivityResult.
     */
    var isAttachmentForComments: Boolean = false
    /**
     * When true and a returning result does not report finishedSurvey, onActivityResult closes the
     * screen, so leaving a required survey without finishing it also leaves the activity.
     */
    var hasRequiredSurvey: Boolean = false

    /**
     * For members it follows the content's showComments flag or the archived state. When it is
     * false, a prompt to post first replaces the list, and onCommentPostedEvent switches it to
     * true and reloads.
     */
    var showComments: Boolean = true

    /**
     * When true, comment, survey and attachment responses are stored but not shown, and the photos
     * section stays hidden.
     */
    var isGeoLocked: Boolean = false

    /**
     * Decides whether surveys are requested, whether the flag button state is applied, and whether
     * rating and like analytics are tagged as mod or user activity. It is saved and restored
     * together with contentId.
     */
    var isModContent: Boolean = false
    /**
     * When true, survey responses are stored but not processed.
     */
    var isDisqualified: Boolean = false


    /**
     * Three of these switches are written into the saved instance bundle before the comments
     * presenter is created, so that presenter starts with the same settings.
     */
    var isPostingAttachmentEnabled: Boolean = true
    var isCommentingEnabled: Boolean = false
    /**
     * Passed to the comments presenter in processActivityApiResponse, together with
     * isPrivateCommentsEnabled, to show or force private comments.
     */
    var isPrivateCommentsForced: Boolean = false
    var isPrivateCommentsEnabled: Boolean = false
    var isPostingAttachmentsToCommentsEnabled: Boolean = true

    override fun getActionBarTitle(): String = ""

    override fun onApiError(error: String) {

    }

    /**
     * Read-only users lose both the like and rating controls. If processActivityApiResponse runs
     * afterwards, it can show one of them again depending on the voting type.
     */
    override fun onReadOnlyAccess() {
        mView.setShowLikeButton(false)
        mView.setShowRating(false)
    }

    /**
     * Reads the launch arguments and starts the first load. The bundle must not be null, because
     * the !! on isModContent throws otherwise. A missing contentId finishes the activity, and the
     * let below then skips loadActivity, so no request is made with a null id.
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        contentId = savedInstance?.getString("contentId")
        isModContent = savedInstance!!.getBoolean("isModContent", false)

        commentId = savedInstance.getString("commentId")
        loadActivityComments = savedInstance.getBoolean("loadActivityComments", true)
        // When set, an error response with a message finishes the screen instead of leaving it
        // open with only a toast.
        deepLink = savedInstance.getBoolean("deepLink")

        if (contentId == null) {
            mView.baseActivity.finish()
        }

        // Survey state is reset on every creation, so an earlier required-survey decision does not
        // carry over.
        hasRequiredSurvey = false
        isShowingSurvey = false

        // Color.parseColor throws IllegalArgumentException when the stored theme string is not a
        // valid colour, so a bad preference value stops creation here.
        mView.setPostButtonColor(Color.parseColor(MyPreferences.getThemeColor()))
        mView.setViewAllFilesButtonColor(Color.parseColor(MyPreferences.getThemeColor()))

        setShowActionBar(false)
        setupThemeUI()
        setUpRatingListener()
        setLogo()
        contentId?.let { loadActivity() }
    }

    fun setLogo() {
        FCApp.getImageHelper().setHomeLogo(mView.getLogo())
    }


    /**
     * Feeds the comments presenter and sets the visibility of the comments section. A missing list
     * is replaced by an empty one, so the presenter still receives a call and the comments loader
     * is hidden.
     */
    fun processCommentsApiResponse() {
        var comments: ArrayList<Comment>? = commentsApiResponse?.data?.comments
        if (comments == null) {
            comments = ArrayList<Comment>()
        }

        // This assumes the main content response is already stored. That holds because this method
        // is reached only from loadSurveysAttachmentsAndComments, which runs after loadActivity saved
        // the response.
        isCommentingEnabled = activityApiResponse!!.data?.content?.commentingEnabled!!
        // Non-members always see comments. Members see them when the content allows it or when the
        // content is archived.
        showComments = if (MyPreferences.getIsMember()) {
            activityApiResponse!!.data?.content?.showComments!! || isArchived
        } else
            true
        // These values must be in the bundle before commentsPresenter.onCreate reads it on the
        // next lines.
        this.getSavedInstance()?.putBoolean("isPostingAttachmentEnabled", isPostingAttachmentEnabled)
        this.getSavedInstance()?.putBoolean("isCommentingEnabled", isCommentingEnabled)
        this.getSavedInstance()?.putBoolean("isPostingAttachmentsToCommentsEnabled", isPostingAttachmentsToCommentsEnabled)

        mView.commentsPresenter.onCreate(getSavedInstance())


        // Replies are allowed only on content that is not archived and for users who are not
        // read-only.
        mView.commentsPresenter.setReplyEnabled(!isArchived && !MyPreferences.getReadOnly())
        // Sub-comments are grouped under their parent comments before the list reaches the
        // presenter.
        mView.commentsPresenter.onPostComments(CommentsHelper.assignSubCommentsToParentComments(comments!!), false)
        // The !! requires the stored content to carry a comment count.
        mView.commentsPresenter.setCommentsCounter(activityApiResponse?.data?.content?.commentCount!!)
        mView.commentsPresenter.setModContent(isModContent)


        // The posting box needs commenting on and content that is not archived. The list needs
        // commenting on and showComments. When showComments is false, the prompt view is shown
        // instead.
        mView.setShowPostingLayout(isCommentingEnabled && !isArchived)
        mView.setShowComments(isCommentingEnabled && showComments)
        mView.setShowPostCommentToViewCommentsView(!showComments)
        mView.setShowLoadingComments(false)
        mView.setShowCommentsCount(isCommentingEnabled)
        mView.setShowCommentsCount(activityApiResponse!!.data?.content!!.commentCount > 0 && isCommentingEnabled)

        // Example: with commentCount 3 the button shows the view_comments string filled with 3,
        // and with commentCount 0 it shows the add_comment label.
        if (activityApiResponse!!.data?.content!!.commentingEnabled) {
            mView.setCommentsButtonTitle(
                if (activityApiResponse!!.data?.content!!.commentCount > 0)
                    String.format(mView.baseActivity.getString(R.string.view_comments), activityApiResponse?.data?.content?.commentCount.toString())
                else
                    mView.baseActivity.getString(R.string.add_comment)

            )
        }
    }


    /**
     * Fetches the content for contentId. An error flag with a message shows invalid_content_error
     * and, for deep links, finishes the screen. An error flag without a message falls through to
     * the data check, and null data only shows a toast. A transport error reveals the content
     * again and shows api_error.
     */
    fun loadActivity() {
        // The content stays hidden behind the loader until the three secondary requests complete
        // in loadSurveysAttachmentsAndComments or a request fails.
        setShowContent(false)
        // The comment posting box stays hidden until comments are processed.
        mView.commentsPresenter.setShowPostingLayout(false)

        val observable = QualeVioApi.run { QualeVioApi.endpoints.getContent(contentId!!) }

        observable.subscribe({ response: ApiResponse<ContentBean> ->
            if (response.error && response.errorMessage != null) {
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.invalid_content_error), Toast.LENGTH_LONG).show()
                if (deepLink) {
                    mView.baseActivity.finish()
                }
            } else if (response.data != null) {
                // Stored before routing, because the later comment, survey and flag handling reads
                // activityApiResponse rather than this parameter.
                activityApiResponse = response
                // Geo-locked content still triggers the secondary loads; the lambda derives the
                // screen's flags from the content, or opens the rich-media screen.
                ActivityRouter().route(response.data!!, LoadActivityResponseLambda(this, response))
            } else {
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.invalid_content_error), Toast.LENGTH_LONG).show()
            }
        }) { e ->
            e.printStackTrace()
            setShowContent(true)
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Emissions are handled by the runtime type of their data, not by which request produced them.
     * One subscriber therefore serves all three sources, and each response is logged before it is
     * handled.
     */
    internal fun loadSurveysAttachmentsAndComments() {
        val start = System.currentTimeMillis()
        val noSurveys = Observable.just(ApiResponse<Any>()).observeOn(AndroidSchedulers.mainThread())
        val attachments = QualeVioApi.run { QualeVioApi.endpoints.getActivityAttachments(contentId!!, 1000) }
        val comments = QualeVioApi.run { QualeVioApi.endpoints.getContentComments(contentId!!, 0, 10) }
        // Surveys are only requested for mod content; otherwise an empty placeholder response is emitted
        val surveys = if (isModContent) QualeVioApi.run { QualeVioApi.endpoints.getActivitySurveys(contentId!!) } else noSurveys

        // Surveys, then attachments, then comments are fetched one after another, never in
        // parallel. The content is revealed after all three have completed. An error in any
        // source ends the chain before completion; the error handler then reveals the content.
        val observable = Observable.concat(surveys, attachments, comments).doOnCompleted {
            setShowContent(true)
        }

        observable.subscribe(
            { r ->
                val responseErrorMessage = if (r!!.errorMessage == null) "" else r.errorMessage
                Logger.i("Activity Log error: %s", responseErrorMessage!!)
                val responseData = if (r.data == null) "" else r.data!!.toString()
                Logger.i("Activity Log: %s", responseData)
                // An error response with a message shows a toast, and for deep links finishes the
                // screen, but it does not stop the chain, so the remaining sources still emit.
                if (r.error && r.errorMessage != null) {
                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.invalid_content_error), Toast.LENGTH_LONG).show()
                    if (deepLink) {
                        mView.baseActivity.finish()
                    }
                } else {
                    // Each branch checks the runtime class of data, so each unchecked cast runs
                    // only on a matching response. On geo-locked content the response is stored
                    // but not shown.
                    if (r.data is CommentsListBean && loadActivityComments) {
                        @Suppress("UNCHECKED_CAST")
                        commentsApiResponse = r as ApiResponse<CommentsListBean>?
                        if (!isGeoLocked) {
                            processCommentsApiResponse()
                        }
                    }
                    if (r.data is SurveysApiResponse) {
                        @Suppress("UNCHECKED_CAST")
                        surveysApiResponse = r as ApiResponse<SurveysApiResponse>?
                        if (!isGeoLocked && !isArchived && !isDisqualified) {
                            processSurveysApiResponse()
                        }
                    }
                    if (r.data is AttachmentsApiResponse) {
                        // This logs the milliseconds since loadSurveysAttachmentsAndComments started
                        // once the attachments arrive.
                        Logger.i(TAG, String.format("Time After Execution - LoadActivity: %s", System.currentTimeMillis() - start))
                        @Suppress("UNCHECKED_CAST")
                        attachmentsApiResponse = r as ApiResponse<AttachmentsApiResponse>?
                        if (!isGeoLocked) {
                            processAttachmentsApiResponse()
                        }
                    }
                }

            }) { e ->
                e.printStackTrace()
                setShowContent(true)
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
            }

    }

    /**
     * Shows a dialog that cannot be cancelled and whose only button finishes the activity, so a
     * disqualified user cannot stay on the screen. The analytics event is logged when the dialog
     * appears, not when it is dismissed.
     */
    internal fun showDisqualificationSurvey(message: String) {
        AlertDialog.Builder(mView.baseActivity, android.R.style.Theme_Material_Light_Dialog)
            .setTitle(mView.baseActivity.getString(R.string.dialog_alert_title))
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(mView.baseActivity.getString(R.string.ok_txt)) { _, _ ->
                mView.baseActivity.finish()
            }
            .show()
        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.DISQUALIFIED_SURVEY_USER))
    }


    /**
     * Content and loader are always toggled as a pair, with one visible and the other hidden.
     */
    private fun setShowContent(show: Boolean) {
        mView.setShowContent(show)
        mView.setShowLoading(!show)
    }

    private fun setupThemeUI() {
        mView.setCommentsButtonBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))
        mView.setGeoUnlockButtonBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))
    }


    fun onUnlockGeoContentClicked() {

    }

    /**
     * Returns true only when geolocation is both enabled and locked. It then shows a reduced
     * screen with only the title, the preview description and the unlock button. Enabled but
     * unlocked content shows the unlocked message and returns false, as does content without a
     * geolocation map. The !! on geoLocationEnabled throws if the map exists but the flag is null.
     */
    internal fun processGeoLockedActivity(activityApiResponse: ApiResponse<ContentBean>): Boolean {
        if (activityApiResponse.data?.geoLocationMap != null && activityApiResponse.data!!.geoLocationMap?.geoLocationEnabled!!) {
            if (activityApiResponse.data!!.geoLocationMap!!.geoLocationEnabled && activityApiResponse.data!!.geoLocationMap?.geoLocationLocked!!) {
                setShowContent(true)

                mView.setShowDescriptionText(true)
                mView.setShowSurveyTitle(false)
                mView.setShowSurveys(false)
                mView.setShowPhotosGridView(false)
                mView.setShowPhotosTitle(false)
                mView.setShowDescriptionBlocks(false)
                mView.setShowRating(false)
                mView.setShowLikeButton(false)

                // The !! requires a title, even on locked content.
                mView.setTitle(activityApiResponse.data?.content?.title!!)

                val geoLocPreviewText = activityApiResponse.data!!.geoLocationMap?.geoLocationPreviewText
                if (geoLocPreviewText != null) {
                    mView.setDescription(HtmlHelper.fromHtml(geoLocPreviewText))
                }

                mView.setShowUnlockGeoContentButton(true)
                mView.setShowLoading(false)
                return true
            } else {
                mView.setShowGeoUnLockedMessageLayout(true)
            }
        }
        return false
    }

    /**
     * Fills the main content section from the stored response. It does nothing when no response is
     * stored or when the response carries the error flag.
     */
    internal fun processActivityApiResponse() {

        if (activityApiResponse == null) {
            return
        }
        if (!activityApiResponse!!.error) {
            if (!isModContent) {
                // The flag button state is applied only to content that is not mod content.
                setActivityFlagged(activityApiResponse!!.data?.content?.isFlagged!!)
            }
            if (activityApiResponse!!.data?.content?.widgetCover != null) {
                mView.setThumbnailImage(activityApiResponse!!.data?.content!!.widgetCover!!)
            }
            // The archived banner is only shown, never hidden, by this method.
            if (activityApiResponse!!.data?.content != null && activityApiResponse?.data?.content?.isArchived!!) {
                mView.setShowArchivedLayout(true)
            }
            if (activityApiResponse!!.data?.content != null) {
                mView.commentsPresenter.setCommentsCount(activityApiResponse!!.data?.content!!.commentCount)
            }

            mView.setShowPostCommentAttachmentView(isPostingAttachmentsToCommentsEnabled)
            mView.commentsPresenter.setShowPrivateComments(isPrivateCommentsEnabled)
            mView.commentsPresenter.setForePrivateComments(isPrivateCommentsForced)

            // The like button is enabled only while the content is not yet liked.
            mView.setEnableLikeButton(!activityApiResponse!!.data?.content?.isLiked!!)

            mView.getRatingBar().collapseImmediately()

            mView.setShowDescriptionBlocks(true)
            // The plain description text is made visible only when there are no hyper blocks.
            // setDescription below still runs either way, so the text is always set.
            if (activityApiResponse?.data?.content?.descriptionHyperMessage == null || activityApiResponse?.data?.content?.descriptionHyperMessage?.hyperItems == null) {
                if (activityApiResponse?.data?.content?.description != null) {
                    mView.setShowDescriptionText(true)
                }
            }
            mView.setDescription(HtmlHelper.fromHtml(activityApiResponse?.data?.content?.description))
            mView.setTitle(activityApiResponse?.data?.content?.title!!)
            mView.setSubTitle(constructActivitySubTitle(activityApiResponse?.data?.content!!))

            if (activityApiResponse?.data?.content?.descriptionHyperMessage != null && activityApiResponse?.data?.content?.descriptionHyperMessage?.hyperItems != null) {
                mView.onDescriptionBlocksLoaded(activityApiResponse?.data?.content?.descriptionHyperMessage?.hyperItems!!)
            }

            // The voting type picks the control. RATING shows the rating bar, locked at the stored
            // score if already rated. LIKE shows the like button with its liked state. Any other
            // type hides both.
            if (activityApiResponse?.data?.content!!.contentVotingType === ContentVotingType.RATING) {
                mView.getRatingBar().collapseImmediately()
                mView.setShowRating(true)
                if (activityApiResponse?.data?.content!!.isRated) {
                    mView.setRatingValue(activityApiResponse?.data?.content!!.ratedScore)
                    mView.getRatingBar().setRatingEnabled(false)
                }
            } else {
                mView.setShowRating(false)
            }

            if (activityApiResponse?.data?.content!!.contentVotingType === ContentVotingType.LIKE) {
                mView.setShowLikeButton(true)
                mView.onActivityLiked(activityApiResponse!!.data!!.content!!.isLiked)
            } else {
                mView.setShowLikeButton(false)
            }

            // Logged once per successful content processing, with properties built from the mod
            // flag and the content data.
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.LOADED_ACTIVITY).withProperties(EventProperty.getLoadedActivityProperties(isModContent, activityApiResponse!!.data!!)))
        }
    }

    /**
     * Walks every survey and acts on each one, so with several surveys more than one branch can
     * fire, for example a survey web view and a disqualification dialog from the same response.
     */
    private fun processSurveysApiResponse() {

        mView.setShowSurveys(true)
        mView.setShowSurveys(false)



        if (surveysApiResponse?.data?.surveys != null) {
            val surveys = surveysApiResponse!!.data?.surveys!!
            for (survey in surveys) {
                // A required survey the user has not taken opens in a web view and marks
                // hasRequiredSurvey, which onActivityResult later checks when the survey returns.
                if (survey.type === SurveyType.REQUIRED && !survey.takenByUser && !isGeoLocked) {
                    hasRequiredSurvey = true
                    isShowingSurvey = true
                    WebViewHelper.showSurvey(mView.baseActivity, survey.link)
                } else if (activityApiResponse?.data?.content != null && activityApiResponse?.data!!.content?.showSurveyDisqualifiedModal == true) {
                    // Falls back to a fixed message when the content carries no message of its
                    // own.
                    val message = if (activityApiResponse?.data?.content?.message == null)
                        "Sorry, the activity is not available"
                    else
                        activityApiResponse!!.data?.content?.message
                    showDisqualificationSurvey(message!!)
                } else if (survey.type === SurveyType.REQUIRED && survey.takenByUser) {
                    if (activityApiResponse?.data?.content!!.contentLandingDisabled) {
                        mView.baseActivity.finish()
                    }

                }
            }
            // The view list is cleared before loading, so a repeated load does not duplicate
            // survey rows.
            mView.clearSurveys()
            mView.onActivitySurveysLoaded(surveysApiResponse!!.data?.surveys!!)

            // The survey title and list appear only for a non-empty list on content that is not
            // geo-locked.
            if (surveysApiResponse?.data?.surveys?.isNotEmpty() == true && !isGeoLocked) {

                mView.setShowSurveyTitle(true)
                mView.setShowSurveys(true)
            }
        }
    }

    /**
     * Builds the files header from the attachment count and hands the attachments to the view. A
     * missing list is treated as empty.
     */
    private fun processAttachmentsApiResponse() {
        attachmentsApiResponse = attachmentsApiResponse
        var attachments: ArrayList<Attachment>?
        attachments = ArrayList<Attachment>()
        if (attachmentsApiResponse?.data?.attachments != null) {
            attachments = attachmentsApiResponse!!.data?.attachments
        }

        // Example: 0 files keeps the generic title, 1 file uses the singular format with 1, and 7
        // files use the plural format with 7.
        var title = mView.baseActivity.getString(R.string.activity_files_title)
        if (attachments!!.size == 1) {
            title = String.format(mView.baseActivity.getString(R.string.files_count_text_single), attachments!!.size)
        } else if (attachments.size > 1) {
            title = String.format(mView.baseActivity.getString(R.string.files_count_text_plural), attachments.size)
        }
        mView.setFilesTitle(title)

        // The files section stays visible with zero files when posting is enabled, so a first file
        // can still be added. The view-all button appears only when there are more than 5 files.
        mView.setShowViewFilesLayout(attachments.size > 0 || isPostingAttachmentEnabled)
        mView.setShowViewAllFilesButton(attachments.size > 5)
        // The view's list is cleared first, so a reload replaces the attachments rather than
        // appending them.
        mView.attachments.clear()
        // Both flags are false for read-only users and archived content. The first one also needs
        // posting to be enabled.
        mView.onAttachmentsLoaded(attachments, isPostingAttachmentEnabled && !MyPreferences.getReadOnly() && !isArchived, !MyPreferences.getReadOnly() && !isArchived)

        if (!isGeoLocked) {
            // The condition reduces to posting being enabled or at least one attachment being
            // present.
            if (isPostingAttachmentEnabled || !isPostingAttachmentEnabled && attachments.isNotEmpty()) {
                mView.setShowPhotosTitle(true)
                mView.setShowPhotosGridView(true)
            }
        }
    }

    /**
     * Submits a rating only when the stored content is not yet rated. It reads activityApiResponse
     * with !!, so a rating finished before the content has loaded throws.
     */
    private fun setUpRatingListener() {
        mView.getRatingBar().setRatingListener(object : RatingListener {
            override fun finishedRating(value: Int) {
                if (!activityApiResponse?.data?.content!!.isRated) {
                    onRatingClicked(value)
                }
            }
        })
    }


    /**
     * Opens the gallery with the attachments serialised by Gson under the attachments extra. A
     * null list shows cannot_show_files, and an empty list does nothing. Each permission extra is
     * also false on archived content or for read-only users.
     */
    fun onViewAllFilesClicked() {
        if (attachmentsApiResponse?.data?.attachments == null) {
            Toast.makeText(mView.baseActivity, R.string.cannot_show_files, Toast.LENGTH_LONG).show()
            return
        }

        val attachments = attachmentsApiResponse?.data?.attachments
        if (attachments!!.isNotEmpty()) {
            val intent = Intent(mView.baseActivity, GridActivity::class.java)
            intent.putExtra("attachments", GsonBuilder().create().toJson(attachments))
            intent.putExtra("galleryType", GalleryType.My_Activity.toString())
            intent.putExtra("isCommentingEnabled", isCommentingEnabled && !isArchived && !MyPreferences.getReadOnly())
            intent.putExtra("isPostingAttachmentEnabled", isPostingAttachmentEnabled && !isArchived && !MyPreferences.getReadOnly())
            intent.putExtra("isPostingAttachmentsToCommentsEnabled", isPostingAttachmentsToCommentsEnabled && !isArchived && !MyPreferences.getReadOnly())

            // The content id from the response is preferred over the stored contentId and is sent
            // only when the full response chain is present.
            val activityId = if (activityApiResponse !== null && activityApiResponse?.data !== null && activityApiResponse?.data?.content !== null) activityApiResponse?.data?.content?.id else null
            if (activityId != null) {
                intent.putExtra("contentId", activityId.toString())
            }
            mView.baseActivity.startActivity(intent)
        }
    }

    /**
     * Only contentId and isModContent are saved. The other flags are rebuilt by the next load.
     */
    fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        outState?.putString("contentId", contentId)
        outState?.putBoolean("isModContent", isModContent)
    }

    /**
     * A null bundle sets contentId to null, but the !! on the next line then throws.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        contentId = if (savedInstanceState == null) null else savedInstanceState.getString("contentId")
        isModContent = savedInstanceState!!.getBoolean("isModContent", false)
    }



    /**
     * Asks for a reason in a text field. The API request is built and sent only when OK is
     * pressed, while cancel only closes the dialog.
     */
    fun flagActivity() {
        val builder = AlertDialog.Builder(mView.baseActivity)

        builder.setTitle(mView.baseActivity.getString(R.string.report_concern))
        val text = EditText(mView.baseActivity)
        text.hint = mView.baseActivity.getString(R.string.why_flag)
        builder.setView(text)

        KeyboardHelper.showKeyboard(mView.baseActivity, text)

        builder.setPositiveButton(mView.baseActivity.getString(R.string.ok_txt)) { _, _ ->
            mView.baseActivity.runOnUiThread { KeyboardHelper.hideSoftKeyboard(mView.baseActivity, text) }

            // The analytics event is logged before the request is sent, so it is recorded even if
            // the request fails.
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.FLAGGED_ACTIVITY))
            val flagObs = QualeVioApi.run(FlagActivityInputLambda(this, text))

            // Request errors are only printed, and the user sees no message.
            flagObs.subscribe(FlagActivityResultLambda(this), { e -> e.printStackTrace() })
        }
        builder.setNegativeButton(mView.baseActivity.getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        builder.show()
    }


    /**
     * A flagged activity shows the selected icon and a disabled button, so it cannot be flagged
     * again from this screen. The button is made visible in either case.
     */
    internal fun setActivityFlagged(isFlagged: Boolean) {
        mView.setFlagButtonResource(if (isFlagged) R.drawable.flag_selected else R.drawable.flag_default)
        mView.setEnableFlagButton(!isFlagged)
        mView.setShowFlagButton(true)
    }

    /**
     * Posts the rating. On a response with data, the bar shows the returned count and is locked. A
     * response without data leaves the bar enabled, and errors are only printed.
     */
    fun onRatingClicked(rating: Int) {
        val observable = QualeVioApi.run { QualeVioApi.endpoints.rateActivity(contentId!!, rating) }

        observable.subscribe({ response: ApiResponse<RatingCount> ->
            if (response.data != null) {
                mView.onRatingComplete(response.data!!.ratingCount!!)
                mView.getRatingBar().setRatingEnabled(false)
                FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.POSTED_RATING).withProperties(EventProperty.getRatingProperties(if (isModContent) RatingType.Mod_Activity else RatingType.User_Activity, rating)))
            }
        }) { e -> e.printStackTrace() }
    }

    /**
     * The button is disabled first to block repeated taps while the request runs. For read-only
     * users it stays disabled after the toast. Success and failure both enable it again.
     */
    fun onLikeClicked() {
        mView.setEnableLikeButton(false)

        if (MyPreferences.getReadOnly()) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.no_like_only_read), Toast.LENGTH_LONG).show()
        } else {
            val observable = QualeVioApi.run { QualeVioApi.endpoints.likeContent(contentId!!) }

            observable.subscribe({ response: ApiResponse<Content> ->
                Logger.i(TAG, String.format("liked content:%s", response.data?.id))
                mView.onActivityLiked(true)
                // Other screens learn of the like through the bus, using the server's like count.
                // The !! requires that count in the response.
                BusProvider.post(NewLikeEvent(contentId!!, response.data?.likeCount!!))
                FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.POSTED_LIKE).withProperties(EventProperty.getLikeProperty(if (isModContent) LikeType.Mod_Activity else LikeType.User_Activity)))
                MyPreferences.incrementLikesPosted()
                mView.setEnableLikeButton(true)
            }) {
                mView.setEnableLikeButton(true)
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
            }
        }
    }




    /**
     * Marks the next activity result as belonging to comments. The destination is Reply while the
     * user is replying and Comment otherwise.
     */
    fun onAddCommentsAttachmentClicked() {
        isAttachmentForComments = true
        mView.commentsPresenter.mAttachmentPresenter.onAttachMediaClicked(
                    if (mView.commentsPresenter.isReplyingToUser) AttachmentDestination.Reply else AttachmentDestination.Comment)
    }

    /**
     * Example: a count of 4 becomes 5, and the button shows the view_comments text with 5. When
     * comments were hidden until the user posted, the list is cleared and the whole activity is
     * reloaded so the comments appear.
     */
    fun onCommentPostedEvent(commentPostedEvent: CommentPostedEvent) {
        activityApiResponse?.data?.content!!.commentCount = activityApiResponse?.data?.content!!.commentCount + 1
        mView.setCommentsButtonTitle(String.format(mView.baseActivity.getString(R.string.view_comments), activityApiResponse?.data?.content?.commentCount))

        mView.commentsPresenter.onShowLoadingPostingComment(false)
        if (!showComments) {
            showComments = true
            mView.commentsPresenter.clearComments()
            loadActivity()
        }
    }

    /**
     * Read from the launch bundle in onCreateChild and checked by both error paths to decide
     * whether to close the screen.
     */
    var deepLink: Boolean = false


    /**
     * Handles three cases. The child request code closes this screen. A pending comment attachment
     * goes to the comment and attachment presenters. Any other result refetches the content to
     * check for disqualification, then passes the result to the adapters and checks survey
     * completion.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CHILD_ACTIVITY_REQUEST_CODE) {
            mView.baseActivity.finish()
            return
        }
        if (isAttachmentForComments) {
            mView.commentsPresenter.onActivityResult(requestCode, resultCode, data)
            mView.attachmentPresenter?.onActivityResult(requestCode, resultCode, data)
        } else {
            try {
                // Runs a blocking request on the calling thread. Any exception from it or from the
                // steps after it is caught below and only printed.
                val cachedResult = RxUtils.executeBlockingSafely(QualeVioApi.endpoints.getContent(contentId!!), 0, "UpdateChecker") as ApiResponse<ContentBean>?

                val contentBean = cachedResult?.data
                if (contentBean?.content?.showSurveyDisqualifiedModal == true) {
                    // Falls back to a fixed text when the content has no disqualification message.
                    val message = if (contentBean == null || contentBean.content == null || contentBean.content?.messageDisqualified == null) "Sorry, you've been disqualified from this survey" else contentBean.content?.messageDisqualified
                    showDisqualificationSurvey(message!!)
                    return
                }

                mView.photosAdapter?.onActivityResult(requestCode, resultCode, data)
                mView.descriptionBlocksAdapter?.onActivityResult(requestCode, resultCode, data)

                Logger.i(TAG, "onActivityResult")

                var finshedSurvey = false
                var url: String? = null
                if (data != null) {
                    finshedSurvey = data.getBooleanExtra("finishedSurvey", false)
                    url = data.getStringExtra("url")
                }
                Logger.i(TAG, String.format("onActivityResult, finishedSurvey: %s, url: %s", finshedSurvey, url))

                // Example: finishedSurvey true on content with landing disabled closes the screen,
                // and finishedSurvey false while a required survey is pending also closes it.
                // Otherwise the screen stays.
                if (finshedSurvey || !hasRequiredSurvey) {
                    if (finshedSurvey && activityApiResponse?.data?.content!!.contentLandingDisabled) {
                        mView.baseActivity.finish()

                    }
                } else {
                    mView.baseActivity.finish()
                }

                // The survey URL is posted on the bus even when the screen is closing.
                if (url != null) {
                    BusProvider.post(FinishedSurveyEvent(url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Cleared on every path except the early returns, so the next result uses the content path
        // unless a new attachment is started.
        isAttachmentForComments = false
    }


    fun onBackButtonClicked() {
        mView.baseActivity.onBackPressed()
    }

    /**
     * While an upload runs, the loader replaces the content. When the upload ends, the activity is
     * reloaded.
     */
    fun onUploadedPhotoInActivityEvent(event: UploadedPhotoInActivityEvent) {
        if (event.isUploading) {
            mView.setShowLoading(true)
            setShowContent(false)
        } else {
            loadActivity()
            mView.setShowLoading(false)
            setShowContent(true)
        }
    }


    /**
     * Sends the session sid to the API and logs the connect event without waiting for the
     * response. The interview timeslot id must be set in preferences, or the !! throws.
     */
    fun onTwillioConnected(sid: String) {
        val observable = QualeVioApi.run(TwillioConnectedLambda(sid))
        observable.subscribe({ response: ApiResponse<*> -> Logger.i(TAG, "success updating video sessionSid") }) { e -> e.printStackTrace() }

        FCApp.getAnalyticsManager()
            ?.logEvent(EventDetails(EventName.FC_LIVE_CONNECT).withOverrideName("FC Live Connect").withFormattedName(false)
                .withProperties(EventProperty.getVideoInterviewProperties(MyPreferences.getInterviewTimeSlotId()!!, MyPreferences.getInterviewType())))
    }





    /**
     * Like the other video events, this one needs a stored interview timeslot id because of the
     * !!.
     */
    fun onScreenSharingStarted() {
        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SCREEN_SHARE_START).withProperties(EventProperty.getVideoInterviewProperties(MyPreferences.getInterviewTimeSlotId()!!, MyPreferences.getInterviewType())))
    }

    fun onTwillioDisconnected() {
        FCApp.getAnalyticsManager()
            ?.logEvent(EventDetails(EventName.FC_LIVE_DISCONNECT).withOverrideName("FC Live Disconnect").withFormattedName(false)
                .withProperties(EventProperty.getVideoInterviewProperties(MyPreferences.getInterviewTimeSlotId()!!, MyPreferences.getInterviewType())))
    }

    fun onTwillioFailedToConnect() {
        FCApp.getAnalyticsManager()
            ?.logEvent(EventDetails(EventName.FC_LIVE_CONNECT_FAIL).withOverrideName("FC Live Fail").withFormattedName(false)
                .withProperties(EventProperty.getVideoInterviewProperties(MyPreferences.getInterviewTimeSlotId()!!, MyPreferences.getInterviewType())))
    }

    /**
     * The full-screen progress layout follows event.loading, and the cached count changes only
     * after loading ends.
     */
    fun onDeletedCommentEvent(event: DeletedCommentEvent) {
        Logger.i(TAG, "onDeletedCommentEvent")
        mView.setShowFullProgressBarLayout(event.loading)

        if (!event.loading) {
            // The cached count is decremented here, for example from 5 to 4, and then displayed.
            activityApiResponse?.data?.content!!.commentCount = activityApiResponse?.data?.content!!.commentCount - 1
            // The count is pushed to the comments presenter on the UI thread, because bus events
            // may arrive on another thread.
            mView.baseActivity.runOnUiThread { mView.commentsPresenter.setCommentsCount(activityApiResponse?.data?.content!!.commentCount) }
        }
    }

    companion object {
        /**
         * A result carrying this request code makes onActivityResult finish this screen without
         * any other handling.
         */
        const val CHILD_ACTIVITY_REQUEST_CODE = 1
    }
}
