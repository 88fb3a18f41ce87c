/*
 * Collects photo, video and collage files as attachments by showing a chooser dialog, requesting
 * the needed runtime permissions, launching the camera, gallery or collage editor, and turning
 * each returned file into an entry in files plus an AttachmentsView.AttachmentView. The host
 * activity must forward onRequestPermissionsResult and onActivityResult here, because both
 * permission outcomes and picked media arrive only through those calls. The camera target
 * (mediaFile, fileUri) is stored before the capture starts and read back when the result arrives.
 * The route flags and collageFileName live in the companion object, so all presenter instances
 * share them. onAttachMediaClicked must run before any file is added, since addAttachmentView
 * force-unwraps the attachmentDestination it stores.
 */
package com.cyvotor.android.attachments.presenter

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.attachments.AttachmentsConfig
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.collage.CollageEditorContainerActivity
import com.cyvotor.android.events.RemoveAttachmentEvent
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.tbruyelle.rxpermissions3.RxPermissions

import id.zelory.compressor.Compressor

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * maxAttachments is compared against currentAttachmentsCount in both onAttachMediaClicked
 * overloads; once the count reaches it, the chooser dialog is replaced by an alert.
 */
class AttachmentsPresenter(val mView: AttachmentView, val maxAttachments: Int = 100) {
    /**
     * Request code for the video capture intent; onActivityResult matches it first, and any code
     * it does not recognise is handed to EasyImage.
     */
    private val CAMERA_RQ = 6969
    private val TAG = "AttachmentsPresenter"
    /**
     * Files gathered so far, in the order they arrived; removeAttachment drops a file by File
     * equality, which compares paths.
     */
    val files = ArrayList<File>()
    /**
     * Set as a side effect of getOutputMediaFile and kept on the instance until the CAMERA_RQ
     * result checks that the file exists.
     */
    private var mediaFile: File? = null
    private var fileUri: Uri? = null

    private var attachmentDestination: AttachmentDestination? = null
    /**
     * Incremented only after addAttachmentView's duplicate check and decremented only when a view
     * is really removed, so it follows attachmentViews.size.
     */
    private var currentAttachmentsCount: Int = 0
    private var attachmentViews = ArrayList<AttachmentsView.AttachmentView>()
    /**
     * Removal is posted to the activity's UI thread; the force-unwrap throws if the view has no
     * activity at that moment.
     */
    private val attachmentRemovedListener = object : AttachmentsView.RemoveAttachmentListener {
        override fun onRemovedAttachment(attachmentView: AttachmentsView.AttachmentView) {
            mView.getActivity()!!.runOnUiThread {
                removeAttachment(attachmentView)
            }
        }
    }

    // video recording
    fun getOutputMediaFile(type: Int): Uri? {
        if (Environment.getExternalStorageState() != null) {
            val mediaStorageDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SMW_VIDEO")
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                // If the folder cannot be created, null is returned and the capture intent is sent
                // with a null EXTRA_OUTPUT.
                if (!mediaStorageDir.mkdirs()) {
                    Log.d(TAG, "failed to create directory")
                    return null
                }
            }

            // Create a media file name
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            // Only MEDIA_TYPE_VIDEO produces a file; any other type falls through and returns null
            // with mediaFile left unchanged.
            if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                mediaFile = File(mediaStorageDir.path + File.separator + "VID_" + timeStamp + ".mp4")
                // The authority is the package name plus a fixed suffix, e.g. "com.example" gives
                // "com.example.my.package.name.provider", and it must match a FileProvider
                // declared for the app or getUriForFile throws.
                return FileProvider.getUriForFile(
                        mView.getActivity()!!,
                        mView.getActivity()!!.applicationContext
                                .packageName + ".my.package.name.provider", mediaFile!!)
            }
        }

        return null
    }

    /**
     * Writes the shared companion flags before the asynchronous permission request, so isVideo is
     * read inside the subscriber rather than the parameter.
     */
    private fun requestCameraPermissions(video: Boolean) {
        isVideo = video
        isImage = !video
        isCollage = false
        isMultipleUpload = false
        enableVideo = false

        val rxPermissions = RxPermissions(mView.getActivity() as AppCompatActivity)
        // requestEach emits one result per permission in order; the filter keeps granted or
        // rationale-eligible results and take(1) acts on the first survivor only. If CAMERA is
        // granted, its result is first and the capture starts. If CAMERA is denied but can show a
        // rationale, that result is first and nothing launches.
        rxPermissions.requestEach(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .filter { permission -> permission.granted || permission.shouldShowRequestPermissionRationale }
                .take(1)
                .subscribe { permission ->
                    Log.i("PermissionT", "permission: ${permission.name} granted: ${permission.granted}")
                    if (permission.granted) {
                        if (isVideo) {
                            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                            fileUri = getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) // create a file to save the video
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri) // set the output file
                            /** min quality 0 max quality 1 */
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                            mView.getActivity()?.startActivityForResult(intent, CAMERA_RQ)

                        } else {
                            // The photo path goes through EasyImage, whose result is handled by
                            // the final else branch of onActivityResult.
                            EasyImage.openCamera(mView.getActivity(), 0)
                        }
                    }
                }
    }

    fun openGalleryForImageAndVideo() {
        // From API 33 the system photo picker is used; older versions use ACTION_PICK on the
        // external images collection.
        val galleryIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(MediaStore.ACTION_PICK_IMAGES)
        } else {
            @Suppress("DEPRECATION")
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }
        galleryIntent.type = "*/*"
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        mView.getActivity()?.startActivityForResult(galleryIntent, PICK_MEDIA_REQUEST_CODE)
    }

    /**
     * Only grantResults[0] decides the outcome; on API 33 and later, when both media permissions
     * were requested, that is READ_MEDIA_IMAGES.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //go for pick collage
                if (isCollage) {
                    val intent = Intent(mView.getActivity(), CollageEditorContainerActivity::class.java)
                    // shuffled().take(3) picks three distinct letters, and joinToString uses its
                    // default ", " separator, giving names like "file_collageq, B, x.jpg"; the
                    // same name is later read back from the cache dir.
                    collageFileName = "file_collage${('a'..'z').plus('A'..'Z').shuffled().take(3).joinToString()}.jpg"
                    intent.putExtra("fileName", collageFileName)
                    mView.getActivity()?.startActivityForResult(intent, PICK_COLLAGE_REQUEST)
                } else {
                    mView.getActivity()?.let {
                        // The gallery opens only while isMultipleUpload is false;
                        // requestCameraPermissions resets it to false.
                        if (!isMultipleUpload) {
                            openGalleryForImageAndVideo()
                        }
                    }
                }
            } else {
                // Any denial, including an empty grantResults from an interrupted request, is
                // reported to the view.
                mView.onReadFilePermissionRejected()
            }
        }
    }

    fun requestGalleryPermissions(config: AttachmentsConfig, isCollage: Boolean = false) {
        // Stored in the companion so onRequestPermissionsResult, which runs after the system
        // dialog, still knows whether the collage editor or the gallery was asked for.
        AttachmentsPresenter.isCollage = isCollage
        val activity = mView.getActivity() ?: return

        try {
            val permissionsToRequest = mutableListOf<String>()

            // The permission set depends on the API level: the two READ_MEDIA permissions from API
            // 33, READ_EXTERNAL_STORAGE below that. Only the ones not yet granted are requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO)
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
            
            // When something is missing, the flow continues in onRequestPermissionsResult with
            // PERMISSION_REQUEST_CODE; otherwise the target activity opens at once.
            if (permissionsToRequest.isNotEmpty()) {
                ActivityCompat.requestPermissions(
                        activity,
                        permissionsToRequest.toTypedArray(),
                        PERMISSION_REQUEST_CODE
                )
            } else {
                // Permissions already granted
                if (isCollage) {
                    val intent = Intent(mView.getActivity(), CollageEditorContainerActivity::class.java)
                    collageFileName = "file_collage${('a'..'z').plus('A'..'Z').shuffled().take(3).joinToString()}.jpg"
                    intent.putExtra("fileName", collageFileName)
                    mView.getActivity()?.startActivityForResult(intent, PICK_COLLAGE_REQUEST)
                } else {
                    openGalleryForImageAndVideo()
                }
            }

        } catch (ex: Exception) {
            // Exceptions are only logged, so the user sees no picker and no message.
            Log.e("RichMediaActivityTag", "Permission request error: ${ex.message}")
        }
    }

   /**
    * Duplicates are detected by file name only: a second file with the same name from another
    * folder is ignored, and the counter stays unchanged.
    */
   fun addAttachmentView(file: File) {
    // Check if the attachment with the same file name already exists
    val existingAttachmentView = attachmentViews.firstOrNull {
        it.file?.name == file.name
    }

    // If it already exists, don't add it again and exit the function
    if (existingAttachmentView != null) {
        return
    }

    currentAttachmentsCount++
    val attachmentView = AttachmentsView.AttachmentView(mView.getActivity()!!, attachmentRemovedListener)
    attachmentView.file = file
    attachmentViews.add(attachmentView)

    // Videos get a MINI_KIND thumbnail built from the file path; all other files go through the
    // app's image loader.
    if (AttachmentsHelper.isVideo(file)) {
        val thumbnail = ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Images.Thumbnails.MINI_KIND)
        attachmentView.attachmentImageView.setImageBitmap(thumbnail)
    } else {
        FCApp.imageHelper.loadImage(file, attachmentView.attachmentImageView)
    }

    mView.onAddAttachmentView(attachmentView)
    mView.setShowAttachmentsView(true)

    // attachmentDestination!! throws if onAttachMediaClicked never ran; by then the view has
    // already been added and the count raised.
    FCApp.analyticsManager?.logEvent(EventDetails(EventName.ATTACHED_FILE)
        .withProperties(EventProperty.getAttachmentsProperties(AttachmentsHelper.getAttachmentType(file), attachmentDestination!!)))
}

    /**
     * Tells the view first, then updates the list, counter and files, hides the container once no
     * views remain, and posts RemoveAttachmentEvent once per call.
     */
    fun removeAttachment(attachmentView: AttachmentsView.AttachmentView) {
        Logger.i(TAG, "removeAttachment")
        mView.onRemoveAttachmentView(attachmentView)
        if (attachmentViews.remove(attachmentView)) {
            currentAttachmentsCount--
        }
        attachmentView.file?.let { files.remove(it) }
        mView.setShowAttachmentsView(attachmentViews.isNotEmpty())
        BusProvider.post(RemoveAttachmentEvent())
    }

    fun removeAttachments() {
        // Iterates over a copy because removeAttachment removes from attachmentViews; iterating
        // the live list would throw ConcurrentModificationException.
        for (attachmentView in ArrayList(attachmentViews)) {
            removeAttachment(attachmentView)
        }
        // Clears files still held without a view. Together with the per-view posts, N views
        // produce N+1 RemoveAttachmentEvent posts.
        files.clear()
        BusProvider.post(RemoveAttachmentEvent())
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every non-OK result, cancellations included, returns here before any branch below runs.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == CAMERA_RQ) {
            if (fileUri != null) {
                fileUri?.path?.let {
                    Logger.i(TAG, "video file: $it")

                }
            }
            // The capture app writes to the EXTRA_OUTPUT uri, so the file is accepted only if
            // mediaFile now exists on disk.
            if (fileUri != null && mediaFile != null && mediaFile!!.exists()) {
                Logger.i("Upload", "XXX CAMERA_RQ Name: ${mediaFile?.name}")
                mediaFile?.let {
                    files.add(it)
                    addAttachmentView(it)
                }
            }
        } else if (requestCode == PICK_COLLAGE_REQUEST) {
            // The collage editor is expected to write its output into the cache dir under
            // collageFileName, the name passed to it as the "fileName" extra.
            val filePath = "${mView.getActivity()?.cacheDir?.path}/$collageFileName"
            val file = File(filePath)
            if (file.exists()) {
                files.add(file)
                Logger.i("Upload", "XXX PICK_COLLAGE_REQUEST Name: ${file.name}")
                addAttachmentView(file)
            }
        } else if (requestCode == PICK_MEDIA_REQUEST_CODE) {
            handleGallerySelection(data)
        } else {
            mView.getActivity()?.let { activity ->
                EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
                    override fun onImagePicked(file: File?, source: EasyImage.ImageSource, type: Int) {
                        file?.let {
                            var processedFile = it
                            try {
                                // Images are recompressed to JPEG at quality 80 into the cache
                                // dir; videos pass through untouched.
                                processedFile = if (!AttachmentsHelper.isVideo(processedFile)) {
                                    Compressor(activity)
                                            .setQuality(80)
                                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                            .setDestinationDirectoryPath(activity.applicationContext.cacheDir.absolutePath)
                                            .compressToFile(processedFile)
                                } else {
                                    processedFile
                                }
                                
                                // Delete original file if compressed successfully (for images)
                                if (!AttachmentsHelper.isVideo(it)) {
                                    it.delete()
                                }

                                files.add(processedFile)
                                addAttachmentView(processedFile)

                            } catch (ex: Exception) {
                                Logger.e("Upload", "Error processing image: ${ex.message}")
                            }
                        }
                    }

                    override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {
                        e.printStackTrace()
                    }

                    override fun onCanceled(source: EasyImage.ImageSource, type: Int) {
                        if (source == EasyImage.ImageSource.CAMERA) {
                            // Deletes the photo EasyImage kept from a cancelled camera capture so
                            // it does not stay on storage.
                            val photoFile = EasyImage.lastlyTakenButCanceledPhoto(mView.getActivity()!!)
                            photoFile?.delete()
                        }
                    }
                })
            }
        }
    }

    /**
     * Reads the legacy DATA column as a file path; it returns null when there is no activity or
     * cursor, the column is absent, or the cursor is empty. use closes the cursor in every case.
     */
    private fun getPathFromUri(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = mView.getActivity()?.contentResolver?.query(uri, projection, null, null, null)
        return cursor?.use { c ->
            val columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA)
            if (columnIndex >= 0 && c.moveToFirst()) c.getString(columnIndex) else null
        }
    }

    /**
     * Routes by MIME prefix; a missing uri, unknown type or any other media type is dropped
     * without a message.
     */
    private fun handleGallerySelection(data: Intent?) {
        val selectedMediaUri = data?.data
        selectedMediaUri?.let {
            val mimeType = mView.getActivity()?.contentResolver?.getType(it)
            mimeType?.let { type ->
                when {
                    type.startsWith("image") -> handleSelectedImage(it)
                    type.startsWith("video") -> handleSelectedVideo(it)
                }
            }
        }
    }

    private fun handleSelectedImage(uri: Uri) {
        getPathFromUri(uri)?.let {
            val file = File(it)
            // files is deduplicated by name here, and addAttachmentView then applies its own name
            // check to the views.
            if (files.none { f -> f.name == file.name }) files.add(file)
            addAttachmentView(file)
            Logger.i(TAG, "Image file path: $it")
        } ?: Logger.e(TAG, "Unable to get path for the selected image.")
    }

    private fun handleSelectedVideo(uri: Uri) {
        getPathFromUri(uri)?.let {
            val file = File(it)
            if (files.none { f -> f.name == file.name }) files.add(file)
            Logger.i(TAG, "Video file path: $it")
            addAttachmentView(file)
        } ?: Logger.e(TAG, "Unable to get path for the selected video.")
    }


    /**
     * Attached to each chooser dialog after it is shown.
     */
    var dialogDismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Reset to false each time the chooser opens and set to true by every option before dismiss,
     * so after dismissal it is true only when an option was tapped.
     */
    var selectedOption = false
    /**
     * Checks the limit and supplies a config with enableMultiUpload set; the overload below
     * repeats the limit check.
     */
    fun onAttachMediaClicked(attachmentDestination: AttachmentDestination) {
        if (currentAttachmentsCount >= maxAttachments) {
            val baseActivity = mView.getActivity()
            if (baseActivity is BaseActivity) {
                baseActivity.showAlertDialogWithDismiss(
                        mView.getActivity()?.getString(R.string.dialog_alert_title)!!,
                        mView.getActivity()?.getString(R.string.attachments_max_alert)!!)
            }
            return
        }
        val config = AttachmentsConfig().apply {
            enableMultiUpload = true
        }
        onAttachMediaClicked(attachmentDestination, config)
    }

    fun onAttachMediaClicked(attachmentDestination: AttachmentDestination, attachmentConfig: AttachmentsConfig) {
        if (currentAttachmentsCount >= maxAttachments) {
            val baseActivity = mView.getActivity()
            if (baseActivity is BaseActivity) {
                baseActivity.showAlertDialogWithDismiss(
                        mView.getActivity()?.getString(R.string.dialog_alert_title)!!,
                        mView.getActivity()?.getString(R.string.attachments_max_alert)!!)
            }
            return
        }

        //Hide keyboard
        KeyboardHelper.hideSoftKeyboard(mView.getActivity())
        this.selectedOption = false
        // Stored before the read-only check, so it is updated even when no dialog appears.
        this.attachmentDestination = attachmentDestination

        // In read-only mode a toast replaces the chooser, and nothing is requested.
        if (MyPreferences.readOnly) {
            Toast.makeText(mView.getActivity()!!,
                    mView.getActivity()!!.getString(R.string.no_posting_only_read),
                    Toast.LENGTH_LONG)
                    .show()
            return
        }
        val builder = AlertDialog.Builder(mView.getActivity()!!)
        val inflater = mView.getActivity()!!.layoutInflater
        val dialogLayout: View? = inflater.inflate(R.layout.dialog_attach_media, null)
        builder.setView(dialogLayout)
        val dialog: AlertDialog = builder.create()

        val textTakePhoto = dialogLayout!!.findViewById<TextView>(R.id.textTakePhoto)
        val textPickPhoto = dialogLayout.findViewById<TextView>(R.id.textPickPhoto)
        val textTakeVideo = dialogLayout.findViewById<TextView>(R.id.textTakeVideo)
        val collagePhoto = dialogLayout.findViewById<TextView>(R.id.collagePhoto)

        // Only the take-photo and take-video rows depend on the config; the collage and pick rows
        // stay visible.
        textTakePhoto.visibility = if (attachmentConfig.enableTakingImages) View.VISIBLE else View.GONE
        textTakeVideo.visibility = if (attachmentConfig.enableTakingVideos) View.VISIBLE else View.GONE

        // Without video capture, the pick row shows the picture-only label.
        if (!attachmentConfig.enableTakingVideos) {
            textPickPhoto.setText(R.string.pick_picture_only)
        }

        textTakePhoto.setOnClickListener {
            selectedOption = true
            requestCameraPermissions(video = false)
            dialog.dismiss()
        }

        textTakeVideo.setOnClickListener {
            selectedOption = true
            requestCameraPermissions(true)
            dialog.dismiss()
        }

        collagePhoto.setOnClickListener {
            selectedOption = true
            requestGalleryPermissions(attachmentConfig, true)
            dialog.dismiss()
        }

        textPickPhoto.setOnClickListener {
            selectedOption = true
            requestGalleryPermissions(attachmentConfig)
            dialog.dismiss()
        }
        dialog.show()


        // dialog.setOnDismissListener is what applies to the dialog already shown; the builder
        // call only affects dialogs created from this builder later.
        dialogDismissListener?.let {
            dialog.setOnDismissListener(it)
            builder.setOnDismissListener(it)
        }

    }

    /**
     * Returns the same list instance as files, so callers that change it change the presenter's
     * state.
     */
    val attachments: ArrayList<File>
        get() = this.files

    /**
     * Companion vars are shared by every presenter instance and keep their values across
     * instances.
     */
    companion object {
        var isVideo = false
        var isImage = false
        var isCollage = false
        var isMultipleUpload = false
        var enableVideo = false
        var collageFileName = ""

        /**
         * These request codes tell results apart in onActivityResult and
         * onRequestPermissionsResult, next to CAMERA_RQ.
         */
        val PICK_COLLAGE_REQUEST = 564
        const val PICK_MEDIA_REQUEST_CODE = 325
        const val PERMISSION_REQUEST_CODE = 112

    }
}
