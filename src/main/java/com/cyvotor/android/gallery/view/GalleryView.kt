/*
 * Contract between the gallery screen and its presenter. Accessors expose the activity, slide-up
 * panel, adapter, toolbar, rating bar and the comments and attachments presenters, most of them
 * nullable. Setters toggle the gallery, slider, rating, comment and like controls and push in the
 * pages, the current position and the rating value. Callbacks such as onFlagDone,
 * onAttachmentLiked and onRatingComplete report finished actions back to the screen.
 */
package com.cyvotor.android.gallery.view

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.gallery.adapter.GalleryAdapter
import com.cyvotor.android.view.RatingView
import com.mancj.slideup.SlideUp
import java.util.ArrayList

interface GalleryView : BaseView {

    fun getSlider(): SlideUp?

    fun getAttachmentsPresenter(): AttachmentsPresenter?

    fun getActivity(): Activity

    fun getGalleryAdapter(): GalleryAdapter?

    fun getCustomTitleActionBar(): TextView?

    fun getCustomActionBar(): Toolbar?

    fun getCommentsPresenter(): CommentsPresenter?

    fun getRatingBar(): RatingView?

    fun setShowGallery(show: Boolean)

    fun setShowSliderView(show: Boolean)

    fun setCommentsTitle(title: String)

    fun setShowCloseCommentsViewButton(show: Boolean)

    fun setShowAddCommentAttachment(show: Boolean)

    fun setCurrentPosition(position: Int)

    fun onFlagDone()

    fun onAttachmentLiked(isLiked: Boolean)

    fun setSlideCommentsViewDown()

    fun setShowRating(show: Boolean)

    fun setEnableRating(enable: Boolean)

    fun onRatingComplete(rating: Int)

    fun resetRating()

    fun setShowCommentsButton(show: Boolean)

    fun setShowLikeButton(show: Boolean)

    fun setShowLoading(show: Boolean)

    fun setAttachments(pages: ArrayList<Attachment>)

    fun setRatingValue(rating: Int)

    /**
     * Arguments come in top, bottom, left, right order, matching the adapter presenter's margin
     * helper.
     */
    fun setGalleryViewMargins(top: Int, bottom: Int, left: Int, right: Int)

    /**
     * Shows Loading View over the GalleryView
     * @param show true/false
     */
    fun setShowLoadingGallery(show: Boolean)

}
