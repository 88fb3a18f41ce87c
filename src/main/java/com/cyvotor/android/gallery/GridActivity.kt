/*
 * Shows attachment photos in a grid driven by GalleryPresenter. onCreate reads two flags from the
 * saved state or intent extras, wires a PhotosAdapter to the grid, starts the presenter with the
 * same bundle and registers on the event bus until onDestroy. The presenter calls back through
 * GalleryView: setAttachments passes the list plus both flags to the adapter, and setShowLoading
 * and setShowGallery toggle the spinner and grid. Most other view callbacks are empty or return
 * null, so pager, rating and comment features do nothing here. An upload-finished bus event makes
 * the presenter reload the attachments.
 */
package com.cyvotor.android.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.cyvotor.android.activity.adapter.PhotosAdapter
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.events.UploadedPhotoInGridEvent
import com.cyvotor.android.gallery.adapter.GalleryAdapter
import com.cyvotor.android.gallery.presenter.GalleryPresenter
import com.cyvotor.android.gallery.view.GalleryView
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.view.InnerGridView
import com.cyvotor.android.view.RatingView
import com.mancj.slideup.SlideUp
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView
import android.widget.TextView

class GridActivity : BaseActivity(), GalleryView {
    private val TAG = "GridActivity"

    private var mPhotosAdapter: PhotosAdapter? = null
    private var mPresenter = GalleryPresenter(this)

    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var gridView: InnerGridView

    /**
     * Defaults to true and is overwritten in onCreate; both flags reach the adapter only via
     * setAttachments.
     */
    var isCommentingEnabled = true
    var isPostingAttachmentEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved bundle wins over the launch extras; if both are null, the fallbacks below apply.
        val savedInstanceStates = savedInstanceState ?: intent.extras

        setContentView(R.layout.activity_grid)

        // A missing key gives the default true, and a null bundle gives true through the elvis.
        // For example, extras holding only isPostingAttachmentEnabled=true yield commenting true
        // and posting true.
        isCommentingEnabled = savedInstanceStates?.getBoolean("isCommentingEnabled", true) ?: true
        // No default is passed here, so a missing key reads as false, and a null bundle falls back
        // to false.
        isPostingAttachmentEnabled = savedInstanceStates?.getBoolean("isPostingAttachmentEnabled") ?: false

        progressBar = findViewById(R.id.progressBar) as AVLoadingIndicatorView

        // isModContent comes from getBundle(), not from savedInstanceStates.
        mPhotosAdapter = PhotosAdapter(this, getBundle().getBoolean("isModContent"), true, null)
        gridView = findViewById(R.id.photosGridView) as InnerGridView
        gridView.adapter = mPhotosAdapter

        // Called after the adapter, grid and progress bar are bound, so presenter callbacks that
        // touch them find them ready.
        mPresenter.onCreate(savedInstanceStates)

        // Registered after the presenter starts; the matching unregister is in onDestroy.
        BusProvider.register(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is forwarded to the photos adapter; the safe call skips it if the adapter
        // does not exist yet.
        mPhotosAdapter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        BusProvider.unregister(this)
    }

    override fun setCurrentPosition(position: Int) {}

    override fun getPresenter(): BasePresenter? {
        return mPresenter
    }

    override fun setAttachments(pages: ArrayList<Attachment>) {
        mPhotosAdapter?.setAttachments(pages, isPostingAttachmentEnabled, isCommentingEnabled)
    }

    override fun setRatingValue(rating: Int) {}

    override fun setCommentsTitle(title: String) {}

    override fun getActivity(): Activity {
        return this
    }

    override fun onAttachmentLiked(isLiked: Boolean) {}

    override fun onFlagDone() {}

    override fun setShowLikeButton(show: Boolean) {}

    override fun setShowLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowGallery(show: Boolean) {
        gridView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setSlideCommentsViewDown() {
    }

    override fun setShowRating(show: Boolean) {
    }

    override fun setShowAddCommentAttachment(show: Boolean) {
    }

    override fun setShowCommentsButton(show: Boolean) {
    }

    override fun setShowCloseCommentsViewButton(show: Boolean) {
    }

    override fun setShowLoadingGallery(show: Boolean) {
    }

    override fun setEnableRating(enable: Boolean) {
    }

    override fun resetRating() {
    }

    override fun setGalleryViewMargins(top: Int, bottom: Int, left: Int, right: Int) {}

    override fun getCommentsPresenter(): CommentsPresenter? {
        return null
    }

    override fun getAttachmentsPresenter(): AttachmentsPresenter? {
        // Null while mPhotosAdapter is still null.
        return mPhotosAdapter?.mAttachmentsPresenter
    }

    override fun getCustomActionBar(): Toolbar? {
        return null
    }

    override fun getCustomTitleActionBar(): TextView? {
        return null
    }

    override fun getGalleryAdapter(): GalleryAdapter? {
        return null
    }

    override fun getRatingBar(): RatingView? {
        return null
    }

    override fun setShowSliderView(show: Boolean) {

    }

    override fun getSlider(): SlideUp? {
        return null
    }

    override fun onRatingComplete(rating: Int) {}

    /**
     * Otto calls this while the activity is registered, between onCreate and onDestroy.
     */
    @Subscribe
    fun onUploadedPhotoInGridEvent(event: UploadedPhotoInGridEvent) {
        Logger.i(TAG, String.format("onUploadedPhotoInActivityEvent: %s", event.isUploading))

        // Events reporting an upload still in progress are only logged; a reload happens once
        // isUploading is false.
        if (!event.isUploading) {
            mPresenter.loadAttachments()
        }
    }
}
