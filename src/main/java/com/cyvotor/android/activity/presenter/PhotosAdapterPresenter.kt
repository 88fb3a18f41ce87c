/*
 * Drives a grid of photo and video attachments: it builds and recycles each cell view, sends taps
 * either to a gallery screen or to the attach-media flow, and uploads newly attached files for a
 * content item. Uploads start in onAddAttachmentView, which calls uploadFile once its counter
 * matches the attachment count. uploadFile splits the view's attachments into non-video files,
 * posted one after another, and videos, each sent through a prepare, upload and finalize chain.
 * Start, progress and finish are posted on BusProvider as grid or activity events chosen by
 * isShowingAllFiles, and the view's attachment list is cleared when a batch ends.
 */
package com.cyvotor.android.activity.presenter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.adapter.PhotosAdapter
import com.cyvotor.android.activity.view.PhotosAdapterView
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.AttachmentsApiResponse
import com.cyvotor.android.api.model.FileType
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.events.UploadedPhotoInActivityEvent
import com.cyvotor.android.events.UploadedPhotoInGridEvent
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.GalleryType
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import rx.Observable

/**
 * Holds the view plus fixed flags: isShowingAllFiles picks grid or activity events,
 * isPostingAttachmentEnabled controls the add cell and the position shift in getView, and
 * isCommentingEnabled is passed on to the gallery.
 */
class PhotosAdapterPresenter(val mView: PhotosAdapterView,
                             val isModContent:Boolean?,
    val isShowingAllFiles: Boolean,
    val isPostingAttachmentEnabled: Boolean,
    val isCommentingEnabled: Boolean) {

    val TAG: String = PhotosAdapterPresenter::class.java.simpleName
    /**
     * Call counter for onAddAttachmentView; it starts at 1 and goes back to 1 after each upload it
     * triggers.
     */
    var onAttachmentCalled =1

    /**
     * Reads the view's nullable mod flag, not the constructor's isModContent: true gives
     * Mod_Activity, null gives Unknown and false gives User_Activity.
     */
    private fun getGalleryType(): GalleryType {
        return if (mView.getIsModContent() != null && mView.getIsModContent()!!) {
            GalleryType.Mod_Activity
        } else if (mView.getIsModContent() == null) {
            GalleryType.Unknown
        } else {
            GalleryType.User_Activity
        }
    }

    internal fun clearAttachments() {
        mView.attachmentPresenter.removeAttachments()
    }


    /**
     * Each file is counted down on a shared AtomicInteger from every terminal branch, so whichever
     * callback brings it to zero posts the finished event.
     */
    private fun uploadVideosIfNeeded(contentId: String, files: List<File>) {

        Logger.i(TAG, "uploadVideosIfNeeded attachments: " + mView.attachmentPresenter.attachments.size)

        // Each video gets its own chain; the finished event and clearAttachments fire once the last
        // chain of the batch ends.
        val remaining = AtomicInteger(files.size)
        for (file in files) {

            // The server is asked to prepare an upload for this content item, using the file's
            // name and byte length.
            QualeVioApi.endpoints.prepareVideoUpload("Content", contentId, file.name, file.length())
                    .subscribe({ prepareVideoUpload ->

                        Logger.i(TAG, String.format("error: %s", prepareVideoUpload.error))

                        // The prepared response and the file's multipart body make a request that
                        // is executed in place, so it blocks inside this subscriber.
                        val apiResponseResponse = RequestBodyHelper.getAwsUploadRequest(prepareVideoUpload, AttachmentsHelper.convertFileToMultiPart(file, "file")).execute()
                        val isSuccessful = apiResponseResponse.isSuccessful

                        Logger.i(TAG, String.format("isSuccessful %s", isSuccessful))

                        // The upload result is reported back with the prepared file's id. The
                        // chain for this file ends here.
                        QualeVioApi.run { QualeVioApi.endpoints.finalizeVideoUpload(prepareVideoUpload.uploadedFile?.id.toString(), isSuccessful) }
                                .subscribe({ apiResponse ->

                                    Logger.i(TAG, "Failed to upload file FCApp.cancelGlobalUpload:" + FCApp.cancelGlobalUpload)
                                    // Progress is the count of finished chains, e.g. with 3 files
                                    // the first finalize takes remaining from 3 to 2, so done is 1
                                    // and the event carries (3, 0, 100).
                                    val done = files.size - remaining.decrementAndGet()
                                    // creating a UploadFileEvent object to measure the current progress
                                    val uploadEvent = UploadFileEvent(files.size, done - 1, 100)

                                    BusProvider.post(uploadEvent)
                                    // Only the chain that finishes last posts the finished event
                                    // and clears the attachments.
                                    if (done == files.size) {
                                        if (isShowingAllFiles) {
                                            BusProvider.post(UploadedPhotoInGridEvent(false))
                                        } else {
                                            BusProvider.post(UploadedPhotoInActivityEvent(false))
                                        }
                                        clearAttachments()
                                    }
                                }) { throwable ->
                                    throwable.printStackTrace()
                                    // A failed finalize still counts toward the batch, so the
                                    // finished event can fire even when the last chain errors.
                                    if (remaining.decrementAndGet() == 0) {
                                        if (isShowingAllFiles) {
                                            BusProvider.post(UploadedPhotoInGridEvent(false))
                                        } else {
                                            BusProvider.post(UploadedPhotoInActivityEvent(false))
                                        }
                                        clearAttachments()
                                    }
                                }
                    })
                    { throwable ->
                        Logger.i(TAG, "Failed to upload file FCApp.cancelGlobalUpload:" + FCApp.cancelGlobalUpload)
                        // A failed prepare takes this file out of the batch count.
                        val left = remaining.decrementAndGet()

                        // The finished event also ends the batch when this was its last chain.
                        if (FCApp.cancelGlobalUpload || left == 0) {
                            if (isShowingAllFiles) {
                                BusProvider.post(UploadedPhotoInGridEvent(false))

                            } else {
                                BusProvider.post(UploadedPhotoInActivityEvent(false))
                            }
                        }
                        // This runs on every prepare failure, whether or not it ended the batch.
                        clearAttachments()
                    }
        }
    }



    /**
     * Trace with 2 attachments: the first call finds 1 ≠ 2 and raises the counter to 2, and the
     * second finds 2 == 2, uploads, resets to 0 and then raises it to 1.
     */
    fun onAddAttachmentView (attachmentView: AttachmentsView.AttachmentView){
        Logger.i(TAG, "onAddAttachmentView "+onAttachmentCalled+". size + "+ mView.attachmentPresenter.attachments.size );

        if (onAttachmentCalled==mView.attachmentPresenter.attachments.size) {

            uploadFile(mView.activityId!!, arrayListOf(attachmentView.file!!))
            onAttachmentCalled = 0
        }

        onAttachmentCalled++
    }

    /**
     * A started event (true) goes out first. The files sent are read again from the view's
     * attachment list rather than from the list passed in.
     */
    fun uploadFile(contentId: String, _files: List<File>) {

        if (isShowingAllFiles) {
            BusProvider.post(UploadedPhotoInGridEvent(true))
        } else {
            BusProvider.post(UploadedPhotoInActivityEvent(true))
        }

        Logger.i(TAG, "onAddAttachmentView uploadFile")

        val videoFiles = AttachmentsHelper.getVideoFiles(mView.attachmentPresenter.attachments)
        val attachments: java.util.ArrayList<File> = AttachmentsHelper.getNonVideoFiles(mView.attachmentPresenter.attachments)
        // If only videos are attached, only the video path runs. Otherwise the other files go
        // first and the videos follow once they are sent.
        if (videoFiles.isNotEmpty() && attachments.isEmpty()) {
            uploadVideosIfNeeded(contentId, videoFiles)
        } else {

            // An empty ApiResponse seeds the chain so every post can be appended with concatWith.
            // It is also the first item the subscriber gets.
            var observable: Observable<ApiResponse<AttachmentsApiResponse>> = Observable.just(ApiResponse())

            var index = 0
            val totalFiles = attachments.size

            for (file in attachments) {

                // Each part carries the batch size and its place in it, e.g. 3 files give indices
                // 0, 1 and 2.
                val part = AttachmentsHelper.convertFileToMultiPart(totalFiles, index, file, "file1")
                index+=1

                val apiCall = QualeVioApi.endpoints.postContentAttachment(contentId, 1, "title", "description", part)
                // concatWith subscribes to each post only after the one before it completes, so
                // files go one at a time and an error stops the rest.
                observable = observable.concatWith(apiCall)
            }

            observable
                    .doOnCompleted {
                        if (videoFiles.isNotEmpty()) {
                            uploadVideosIfNeeded(contentId, videoFiles)
                            return@doOnCompleted
                        }
                        // Once all non-video files are sent, the finished event goes out and a
                        // final progress event marks the last index, e.g. 4 files give (4, 3,
                        // 100).
                        if (isShowingAllFiles) {
                            BusProvider.post(UploadedPhotoInGridEvent(false))
                        } else {
                            BusProvider.post(UploadedPhotoInActivityEvent(false))
                        }

                        // creating a UploadFileEvent object to measure the current progress
                        val uploadEvent = UploadFileEvent(attachments.size, attachments.size - 1, 100)

                        // posting the uploadEvent to the bus
                        BusProvider.post(uploadEvent)

                        // Attachments are cleared only after the events above have been posted.
                        clearAttachments()
                    }
                    .subscribe({  apiResponse ->

                        Logger.i(TAG, "upload subscribe:");

                    }, { throwable ->
                        Logger.i(TAG, "Failed to upload file FCApp.cancelGlobalUpload:" + FCApp.cancelGlobalUpload)

                        // The finished event is posted and attachments are cleared on every error.
                        if (isShowingAllFiles) {
                            BusProvider.post(UploadedPhotoInGridEvent(false))
                        } else {
                            BusProvider.post(UploadedPhotoInActivityEvent(false))
                        }
                        clearAttachments()
                        RuntimeException()
                    })

        }
    }

    // Handle attachment touch
    fun launchGallery(attachment: List<Attachment>, position: Int = 0) {

        // The whole list is sent to the gallery as one JSON string under "attachments", together
        // with the tapped position.
        val galleryIntent = Intent(mView.getActivity(), GalleryActivity::class.java)
        val attachmentsString = GsonBuilder().create().toJson(attachment)

        galleryIntent.putExtra("attachments", attachmentsString)
        galleryIntent.putExtra("position", position)
        galleryIntent.putExtra("isCommentingEnabled", isCommentingEnabled)
        galleryIntent.putExtra("galleryType", getGalleryType().toString())
        mView.getActivity().startActivity(galleryIntent)
    }

    /**
     * Here the gallery gets the content id, plus the attachment id only when an attachment is
     * given.
     */
    fun launchGallery(contentId: String, attachment: Attachment? = null, position: Int = 0) {
        val galleryIntent = Intent(mView.getActivity(), GalleryActivity::class.java)
        attachment?.let {
            galleryIntent.putExtra("attachmentId", attachment.id)
        }

        galleryIntent.putExtra("contentId", contentId)
        galleryIntent.putExtra("position", position)
        galleryIntent.putExtra("isCommentingEnabled", isCommentingEnabled)
        galleryIntent.putExtra("galleryType", getGalleryType().toString())
        mView.getActivity().startActivity(galleryIntent)
    }

    /**
     * This method is to create a new row (if necessary),
     * Sets the attachment image url based on the attachment type
     *
     * @param attachment
     */
    fun measureCellWidth(context: Context, convertView: View?, parent: ViewGroup?, attachment: Attachment): View {
        // Recycling: a new cell is inflated and its ViewHolder stored as the tag, while a reused
        // cell gives its holder back from the tag.
        var convertView = convertView
        // validating if the views needed to get created or not
        val holder: PhotosAdapter.ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(mView.getActivity()).inflate(R.layout.photo_list_item, parent, false) as RelativeLayout

            holder = PhotosAdapter.ViewHolder(convertView, context)
            convertView.setTag(holder)
        } else {
            holder = convertView.getTag() as PhotosAdapter.ViewHolder
        }

        val cellWidth = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        cellWidth.addRule(RelativeLayout.CENTER_IN_PARENT)

        // The thumbnail is loaded into the holder's image view.
        FCApp.getImageHelper().loadThumbNailImage(attachment.thumbnailUrl, holder.imageView, true)

        // Play video icon hidden behind by default
        if (holder.playVideoLayout != null) {
            // The play overlay is hidden first, because a reused cell may still show it from an
            // earlier video.
            holder.playVideoLayout!!.visibility = View.GONE
        }


        // Enum entries are singletons, so the identity check matches the VIDEO type.
        if (attachment.type === FileType.VIDEO) {
            if (holder.playVideoLayout != null) {
                holder.playVideoLayout!!.visibility = View.VISIBLE
            }
        }
        // The add overlay shows only on a dummy attachment while posting is enabled; every other
        // case hides it.
        holder.addLayout?.visibility = if (attachment.isDummyAttachment && isPostingAttachmentEnabled ) View.VISIBLE else View.GONE
        return convertView
    }

    /**
     * The cell for the content item at this position is built, then given a click listener that
     * depends on its kind.
     */
    fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val attachment = mView.content[position] as Attachment
        val cellView = measureCellWidth(mView.getActivity(), convertView, parent, attachment)

        val clickListener = View.OnClickListener {
            Logger.i(TAG,"clickListener")
            if (attachment.contentId != null) {
                // The position passed on is shifted down by one when posting is enabled, so
                // position 3 becomes 2.
                launchGallery(attachment.contentId!!, attachment, position - if (isPostingAttachmentEnabled) 1 else 0)
            } else {
                // Without a content id, the gallery gets the view's whole content list and the
                // unshifted position.
                launchGallery(mView.content, position)
            }
        }

        val photoRowClickListener = View.OnClickListener {
            // The dummy cell starts the attach-media flow, with its destination taken from the
            // constructor's isModContent.
            mView.attachmentPresenter.onAttachMediaClicked(if (isModContent!!) AttachmentDestination.Mod_Activity else AttachmentDestination.User_Activity)
        }

        // Dummy cells get the attach listener, and every real attachment gets the gallery
        // listener.
        cellView.setOnClickListener(if (attachment.isDummyAttachment) photoRowClickListener else clickListener)

        return cellView
    }

}
