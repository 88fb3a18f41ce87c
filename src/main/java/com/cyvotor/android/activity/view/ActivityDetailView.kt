/*
 * Declares the contract a detail screen implements on top of BaseView. Three load callbacks hand
 * it ready lists of description blocks, surveys and attachments. Boolean setShow and setEnable
 * methods toggle single sections and buttons, Int setters take colours or a resource, and String
 * setters fill titles and messages. It also exposes its rating view, logo, comments and
 * attachments presenters, and its description-block and photo adapters; those two adapters are
 * nullable, so callers must handle their absence.
 */
package com.cyvotor.android.activity.view

import android.text.Spanned
import android.widget.ImageView

import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.activity.adapter.PhotosAdapter
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.Survey
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.view.RatingView

import java.util.ArrayList

interface ActivityDetailView : BaseView {
    fun onDescriptionBlocksLoaded(descriptionBlocks: ArrayList<DescriptionBlock>)
    fun onActivitySurveysLoaded(surveys: ArrayList<Survey>)
    fun setShowSurveys(show: Boolean)
    fun clearSurveys()
    fun onActivityLiked(isLiked: Boolean)

    fun setTitle(title: String)
    fun setSubTitle(subTitle: String)
    fun setFilesTitle(title: String)
    fun setGeoUnlockedText(geoUnLockedText: String)
    fun setThumbnailImage(imageUri: String)
    fun scrollToTop()

    fun setPostButtonColor(color: Int)
    fun setShowPostingLayout(show: Boolean)
    fun setShowPostingCommentsLayout(show: Boolean)
    fun setFlagButtonResource(res: Int)


    fun setShowLoading(show: Boolean)

    fun setEnableLikeButton(enable: Boolean)
    fun setEnableFlagButton(enable: Boolean)
    fun setShowUnlockGeoContentButton(show: Boolean)
    fun setShowCannotGeoLockContent(show: Boolean)
    fun setShowContent(show: Boolean)
    fun setShowDescriptionText(show: Boolean)
    fun setShowFullProgressBarLayout(show: Boolean)
    fun setShowSurveyTitle(show: Boolean)
    fun setShowViewAllFilesButton(show: Boolean)
    fun setShowPhotosTitle(show: Boolean)
    fun setShowPhotosGridView(show: Boolean)
    fun setShowLikeButton(show: Boolean)
    fun setShowCommentsCount(show: Boolean)
    fun setShowFlagButton(show: Boolean)
    fun setEnableRating(enabled: Boolean)
    fun setShowRating(show: Boolean)
    fun setShowDescriptionBlocks(show: Boolean)
    fun setShowPostCommentToViewCommentsView(show: Boolean)
    fun setShowComments(show: Boolean)
    fun setShowLoadingComments(show: Boolean)
    fun setShowGeoUnLockedMessageLayout(show: Boolean)
    fun setShowCommentsButton(show: Boolean)
    fun setShowViewFilesLayout(show: Boolean)
    fun setShowPostCommentAttachmentView(show: Boolean)
    fun setShowArchivedLayout(show: Boolean)

    fun setViewAllFilesButtonColor(color: Int)
    fun setGeoUnlockButtonBackgroundColor(color: Int)
    fun setCommentsButtonBackgroundColor(color: Int)
    fun setCommentsButtonTitle(title: String)

    /**
     * These are exposed as functions here, whereas OldActivityDetailView exposes its rating view
     * as a property, so code moved between the two must switch between getRatingBar() and
     * ratingBar.
     */
    fun getRatingBar(): RatingView
    fun getLogo(): ImageView
    val commentsPresenter: CommentsPresenter
    val descriptionBlocksAdapter: DescriptionBlocksAdapter?
    val photosAdapter: PhotosAdapter?
    val attachments: ArrayList<Attachment>
    val attachmentPresenter: AttachmentsPresenter


    /**
     * Takes the list first and the two flags after it. This is the reverse of
     * OldActivityDetailView.onAttachmentsLoaded, whose Boolean parameters also have different
     * names, so positional calls cannot be copied across unchanged.
     */
    fun onAttachmentsLoaded(attachments: ArrayList<Attachment>, isPostingAttachmentEnabled: Boolean, isCommentingEnabled: Boolean)

    /**
     * Accepts null, so implementations must handle a missing description.
     */
    fun setDescription(description: Spanned?)
    fun setRatingValue(rating: Int)
    fun onRatingComplete(rating: Int)
}
