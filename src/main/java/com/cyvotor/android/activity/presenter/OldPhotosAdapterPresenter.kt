/*
 * Presenter behind the old-photos grid: it builds each grid cell from the view's content list and
 * uploads the attachments held by the view's attachment presenter. Each cell is wrapped with a
 * play-icon overlay that shows only for videos. A tap on a cell opens the gallery, or starts the
 * attach-media flow for the dummy "add" tile. Uploading starts once onAddAttachmentView has
 * counted as many attachment views as there are pending attachments. uploadFile then sends the
 * non-video files one after another and hands any videos to uploadVideosIfNeeded. Every finish or
 * error path posts an UploadedPhotoInActivityEvent(false) on the bus and clears the pending
 * attachments.
 */
package com.cyvotor.android.activity.presenter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.adapter.OldPhotosAdapter
import com.cyvotor.android.activity.view.OldPhotosAdapterView
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.AttachmentsApiResponse
import com.cyvotor.android.api.model.FileType
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.events.UploadedPhotoInActivityEvent
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.GalleryType
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.view.GridViewItem

import java.io.File

import rx.Observable

/**
 * isModContent is read with !! only when a dummy tile is tapped; galleryType reads the view's own
 * flag instead.
 */
class OldPhotosAdapterPresenter(view: OldPhotosAdapterView, var isModContent: Boolean?) {

    var mView: OldPhotosAdapterView = view
    val TAG = "PhotosAdapterPresenter"
    /**
     * Counts attachment views added since the last upload started, beginning at 1. With 2 pending
     * attachments, the first call compares 1 with 2 and bumps the counter to 2; the second call
     * matches and starts the upload.
     */
    var onAttachmentCalled = 1

    /**
     * Content id, attachment id and position let the gallery open on the tapped item; galleryType
     * tells it whether the content is user or mod activity.
     */
    private fun launchGallery(attachment: Attachment, position: Int) {
        val intent = Intent(mView.getActivity(), GalleryActivity::class.java)
        intent.putExtra("contentId", attachment.contentId)
        intent.putExtra("attachmentId", attachment.id)
        intent.putExtra("position", position)
        intent.putExtra("isCommentingEnabled", true)
        intent.putExtra("galleryType", galleryType.toString())
        mView.getActivity().startActivity(intent)
    }

    /**
     * getView indexes this same list by position, so the adapter is notified after the append to
     * draw the new cell.
     */
    private fun addAttachment(attachment: Attachment) {
        mView.content.add(attachment)
        mView.adapter.notifyDataSetChanged()
    }

    private fun launchWebView(attachment: Attachment) {
        WebViewHelper.showWebsite(mView.getActivity(), URLHelper.constructUrlFromBaseUrl(attachment.fileUrl))
    }

    /**
     * Runs at the end of every success and error path, so the next batch's pending list, which
     * onAddAttachmentView compares against, starts empty.
     */
    internal fun clearAttachments() {
        mView.getAttachmentPresenter().removeAttachments()
    }

    /**
     * For each video: the prepare call gets upload data for the file's name and byte length, the
     * file is sent with that data, and the result is finalized with the uploaded file id and
     * success flag. Each file has its own subscription, so the finish events fire once per video.
     */
    private fun uploadVideosIfNeeded(contentId: String, files: List<File>) {
        Logger.i(TAG, "uploadVideosIfNeeded attachments: " + mView.getAttachmentPresenter().attachments.size)
        for (file in files) {
            QualeVioApi.getEndpoints().prepareVideoUpload("Content", contentId, file.name, file.length()).subscribe({ upload ->
                Logger.i(TAG, "error: %s".format(upload.error))
                val requestBody = RequestBodyHelper.getAwsUploadRequest(upload!!, AttachmentsHelper.Companion.convertFileToMultiPart(file, "file"))
                // execute() is called inside the prepare callback, so that callback waits for the
                // send to return.
                val isSuccessful = requestBody.execute().isSuccessful
                Logger.i(TAG, "isSuccessful %s".format(isSuccessful))
                QualeVioApi.run { QualeVioApi.getEndpoints().finalizeVideoUpload(upload.uploadedFile?.id.toString(), isSuccessful) }.subscribe({
                    Logger.i(TAG, "Failed to upload file FCApp.cancelGlobalUpload:" + FCApp.cancelGlobalUpload)
                    // Reports the last index as done at 100 percent; with 3 files this posts (3,
                    // 2, 100).
                    BusProvider.post(UploadFileEvent(files.size, files.size - 1, 100))
                    BusProvider.post(UploadedPhotoInActivityEvent(false))
                    clearAttachments()
                }, { e ->
                    e.printStackTrace()
                    BusProvider.post(UploadedPhotoInActivityEvent(false))
                    clearAttachments()
                })
            }, { e ->
                Logger.i(TAG, "Failed to upload file FCApp.cancelGlobalUpload:" + FCApp.cancelGlobalUpload)
                // The "finished" event is posted on failure.
                BusProvider.post(UploadedPhotoInActivityEvent(false))
                clearAttachments()
                RuntimeException()
            })
        }
    }

    /**
     * Called once per attachment view added; only the call that matches the pending count triggers
     * an upload.
     */
    fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        Logger.i(TAG, "onAddAttachmentView " + onAttachmentCalled + ". size + " + mView.getAttachmentPresenter().attachments.size)

        // Start the upload once the view for the last pending attachment has been added
        if (onAttachmentCalled == mView.getAttachmentPresenter().attachments.size) {
            // uploadFile takes its files from the attachment presenter rather than from this list,
            // so every pending attachment is sent, not just this view's file.
            uploadFile(mView.activityId,
                    arrayListOf<File>(attachmentView.file!!))
            // Reset to 0 so the increment below leaves it at 1, matching its starting value for
            // the next batch.
            onAttachmentCalled = 0
        }

        onAttachmentCalled++

    }
    
    fun uploadFile(contentId: String, _files: List<File>) {

        // Marks the upload as started; the finish and error paths post false to end it.
        BusProvider.post(UploadedPhotoInActivityEvent(true))
        Logger.i(TAG, "onAddAttachmentView uploadFile")
        val videoFiles = AttachmentsHelper.getVideoFiles(mView.getAttachmentPresenter().attachments)
        val files = AttachmentsHelper.getNonVideoFiles(mView.getAttachmentPresenter().attachments)
        // When only videos are pending, this branch sends them. Otherwise the other files go first
        // and the videos follow once they are sent.
        if (videoFiles.isNotEmpty() && files.isEmpty()) {
            uploadVideosIfNeeded(contentId, videoFiles)

        } else {
            // The empty response is the seed that later uploads are chained onto, and it is
            // emitted first. With 2 files the stream emits the seed, then file 1 and file 2, then
            // completes.
            var observable = Observable.just(ApiResponse<AttachmentsApiResponse>())
            var index = 0
            val totalFiles = files.size

            // Chain the uploads so they run one after another
            files.asSequence().map { AttachmentsHelper.Companion.convertFileToMultiPart(totalFiles, index++, it, "file1") }.map { QualeVioApi.getEndpoints().postContentAttachment(contentId, 1, "title", "description", it) }.forEach({ fileObservable ->
                observable = observable.concatWith(fileObservable)
            })

            // Runs only if every file was sent. When videos remain, the return leaves the finish
            // events and clearing to the video path, so they are not posted twice.
            observable.doOnCompleted {
                if (videoFiles.isNotEmpty()) {
                    uploadVideosIfNeeded(contentId, videoFiles)
                    return@doOnCompleted
                }
                BusProvider.post(UploadedPhotoInActivityEvent(false))
                BusProvider.post(UploadFileEvent(files.size, files.size - 1, 100))

                clearAttachments()
            }.subscribe({
                Logger.i(TAG, "upload subscribe:")
            }, { e ->
                Logger.i(TAG, "Failed to upload file FCApp.cancelGlobalUpload:" + FCApp.cancelGlobalUpload)
                // An error in any file ends the concatenated chain, so the files after it are not
                // sent.
                BusProvider.post(UploadedPhotoInActivityEvent(false))
                clearAttachments()
                RuntimeException()
            })
        }
    }

    /**
     * The value is passed as a string extra to the gallery.
     */
    private val galleryType: GalleryType
        get() = if (!mView.getIsModContent()) GalleryType.User_Activity else GalleryType.Mod_Activity

    /**
     * Wraps the inflated cell in a RelativeLayout with a centered play icon on top, which is made
     * visible only for VIDEO attachments. The same listener goes on the cell and the wrapper, so a
     * tap on either one reacts.
     */
    fun measureCellWidth(context: Context, cell: View, clickListener: View.OnClickListener, attachment: Attachment): View {
        val layout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)

        // Clears any tint left on the thumbnail.
        cell.findViewById<GridViewItem>(com.cyvotor.android.library.R.id.imageView).colorFilter = null

        val imageView = ImageView(context)
        imageView.setImageResource(com.cyvotor.android.library.R.drawable.play_icon)
        val iconParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT)
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        imageView.layoutParams = iconParams
        // SRC_IN keeps the icon's shape and fills it with the white_60 colour.
        imageView.setColorFilter(ContextCompat.getColor(mView.getActivity(), com.cyvotor.android.library.R.color.white_60), android.graphics.PorterDuff.Mode.SRC_IN)
        imageView.visibility = View.GONE
        if (attachment.type === FileType.VIDEO) {
            imageView.visibility = View.VISIBLE
        }

        cell.setOnClickListener(clickListener)
        layout.setOnClickListener(clickListener)

        layout.addView(cell, params)
        layout.addView(imageView, iconParams)

        return layout
    }

    /**
     * A fresh row is inflated on every call and convertView is not reused. A dummy attachment is
     * the "add media" tile: it shows the add icon and text, and a tap opens attach-media with a
     * mod or user destination. Any other attachment opens the gallery at this position.
     */
    fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val attachment = mView.content[position]
        Logger.i(TAG, "attachment: %s, url: %s".format(attachment.type, attachment.fileUrl))
        val v = LayoutInflater.from(mView.getActivity()).inflate(com.cyvotor.android.library.R.layout.old_photo_list_item, parent, false)
        val holder = OldPhotosAdapter.ViewHolder(v)
        v.tag = holder

        FCApp.getImageHelper().loadThumbNailImage(attachment.thumbnailUrl, holder.imageView, true)
        holder.addMediaIcon.visibility = if (attachment.isDummyAttachment) View.VISIBLE else View.GONE
        holder.addMediaText.visibility = if (attachment.isDummyAttachment) View.VISIBLE else View.GONE
        holder.imageView.visibility = View.VISIBLE
        val listener = if (!attachment.isDummyAttachment) View.OnClickListener {
            Logger.i(TAG, "clickListener")
            launchGallery(attachment, position)
        } else View.OnClickListener {
            mView.getAttachmentPresenter().onAttachMediaClicked(if (isModContent!!) AttachmentDestination.Mod_Activity else AttachmentDestination.User_Activity) }
        val lView = measureCellWidth(mView.getActivity(), v, listener, attachment)
        return lView
    }
}
