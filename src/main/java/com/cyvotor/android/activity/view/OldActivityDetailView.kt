/*
 * Declares an earlier detail-screen contract over BaseView. It has most of ActivityDetailView's
 * calls, but no comments presenter, files or photo adapters, posting layouts or archived state.
 * Load callbacks pass description blocks, surveys and attachments, and Boolean, colour and text
 * setters drive the individual sections.
 */
package com.cyvotor.android.activity.view

import android.text.Spanned

import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.Survey
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.view.RatingView

import java.util.ArrayList

interface OldActivityDetailView : BaseView {
    fun onDescriptionBlocksLoaded(descriptionBlocks: ArrayList<DescriptionBlock>)
    fun onActivitySurveysLoaded(surveys: ArrayList<Survey>)
    fun setShowSurveys(show: Boolean)
    fun clearSurveys()
    fun onActivityLiked(isLiked: Boolean)

    fun setTitle(title: String)
    fun setSubTitle(subTitle: String)
    fun setGeoUnlockedText(geoUnLockedText: String)
    fun setThumbnailImage(imageUri: String)
    fun scrollToTop()

    fun setShowLoading(show: Boolean)

    fun setEnableLikeButton(enable: Boolean)
    fun setEnableFlagButton(enable: Boolean)
    fun setShowUnlockGeoContentButton(show: Boolean)
    fun setShowCannotGeoLockContent(show: Boolean)
    fun setShowContent(show: Boolean)
    fun setShowDescriptionText(show: Boolean)
    fun setShowSurveyTitle(show: Boolean)
    fun setShowPhotosTitle(show: Boolean)
    fun setShowPhotosGridView(show: Boolean)
    fun setShowLikeButton(show: Boolean)
    fun setShowFlagButton(show: Boolean)
    fun setEnableRating(enabled: Boolean)
    fun setShowRating(show: Boolean)
    fun setShowDescriptionBlocks(show: Boolean)
    fun setShowGeoUnLockedMessageLayout(show: Boolean)
    fun setCommentsButtonTitle(title: String)
    fun setCommentsButtonBackgroundColor(color: Int)
    fun setShowCommentsButton(show: Boolean)

    fun setFlagButtonResource(res: Int)
    fun setGeoUnlockButtonBackgroundColor(color: Int)


    /**
     * Exposed as a property here, while ActivityDetailView offers the same RatingView through
     * getRatingBar() instead.
     */
    val ratingBar: RatingView
    val attachments: ArrayList<Attachment>


    /**
     * The two Booleans come before the list, the reverse of
     * ActivityDetailView.onAttachmentsLoaded, and they carry different names:
     * isAttachingContentEnabled and isModContent.
     */
    fun onAttachmentsLoaded(isAttachingContentEnabled: Boolean, isModContent: Boolean, attachments: ArrayList<Attachment>)

    /**
     * Accepts null for a missing description.
     */
    fun setDescription(description: Spanned?)
    fun setRatingValue(rating: Int)
    fun onRatingComplete(rating: Int)


}
