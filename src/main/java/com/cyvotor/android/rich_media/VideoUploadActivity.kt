/*
 * Uploads a list of video files one at a time in a loop of three steps. For the file at the head
 * of the list, it asks the API to prepare an upload, sends the bytes through the request built by
 * RequestBodyHelper while reporting percentage progress, then finalizes with the server. It then
 * removes the head and repeats, until the empty list ends the activity with RESULT_OK. Any failure
 * ends it with RESULT_CANCELED plus an error message and the failed state. Cancelling sets
 * isCancelled, aborts the in-flight call and clears every subscription, and each step and callback
 * checks that flag before going on.
 */
package com.cyvotor.android.rich_media

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.daimajia.numberprogressbar.NumberProgressBar
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.PrepareVideoUpload
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.library.R

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

import retrofit2.Call

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class VideoUploadActivity : AppCompatActivity() {

    private lateinit var uploadingText: TextView
    private lateinit var progressBar: NumberProgressBar
    private lateinit var progressSubText: TextView
    private lateinit var cancelText: TextView
    /**
     * Works as a queue: index 0 is the file being uploaded, and it is removed only after its
     * finalize call succeeds.
     */
    private lateinit var files  : MutableList<File>

    private var type: String = ""
    private var itemId: String = ""
    private val TAG: String = "VideoUploadActivity"
    /**
     * Checked at the start of each step and in each callback, so results that arrive after a
     * cancel start no further step.
     */
    private var isCancelled = false
    /**
     * Fixed at start, while files shrinks, so the "x of y" label can be worked out from the
     * difference.
     */
    private var totalFiles = 0

    /**
     * Holds the subscription of every step, so one clear() in cancelUpload unsubscribes whichever
     * step is running.
     */
    private val subscriptions = CompositeSubscription()
    /**
     * Holds the blocking upload call only while it executes on an io thread, so the main thread
     * can abort it; the atomic reference is written on one thread and read on another.
     */
    private val currentCall = AtomicReference<Call<ResponseBody>>()



    companion object {
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_ITEM_ID = "extra_item_id"
        const val EXTRA_FILES = "extra_files"
        const val EXTRA_ERROR_MESSAGE = "extra_error_message"
        const val EXTRA_UPLOAD_STATE = "extra_upload_state"
        const val UPLOAD_STATE_CANCELLED = "cancelled"
        const val UPLOAD_STATE_FAILED = "failed"

        fun createIntent(
            activity: Activity,
            type: String,
            itemId: String,
            files: List<File>
        ): Intent {
            return Intent(activity, VideoUploadActivity::class.java).apply {
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_ITEM_ID, itemId)
                // Copies into an ArrayList, which is Serializable, to match the getSerializable
                // read in handleIntentExtras.
                putExtra(EXTRA_FILES, ArrayList(files))
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_upload)

        initializeViews()
        handleIntentExtras()
    }

    private fun initializeViews() {
        uploadingText = findViewById(R.id.uploadingText)
        progressBar = findViewById(R.id.numberProgressBar)
        progressSubText = findViewById(R.id.progressSubText)
        cancelText = findViewById(R.id.cancelText)

        cancelText.setOnClickListener {
            // Disabling the button keeps a second tap from running the cancel path again.
            cancelText.isEnabled = false
            cancelUpload()
            finish() // This will trigger the activity result
        }
    }

    private fun handleIntentExtras() {
        val extras = intent.extras
        if (extras != null) {
            val type = extras.getString(EXTRA_TYPE)
            val itemId = extras.getString(EXTRA_ITEM_ID)
            // A safe cast: if the extra is absent or not a list, files becomes null and the upload
            // fails below.
            val files = extras.getSerializable(EXTRA_FILES) as? MutableList<File>

            if (type != null && itemId != null && files != null) {
                startUpload(type, itemId, files)
            } else {
                onUploadFailure(IllegalArgumentException("Missing required extras"))
            }
        } else {
            onUploadFailure(IllegalArgumentException("No extras provided"))
        }
    }

    private fun startUpload(
        type: String,
        itemId: String,
        files: MutableList<File>
    ) {
        this.type = type
        this.itemId = itemId
        this.files = files
        this.totalFiles = files.size

        updateProgress(0)
        updateFileCount(1, files.size)
        isCancelled = false
        prepare()
    }

    private fun prepare() {
        if (isCancelled) return

        // The empty list is the only normal end of the prepare → upload → finalize loop.
        if (this.files.isEmpty()) {
            onAllUploadsComplete()
            return
        }

        val file = this.files[0]
        val subscription = QualeVioApi.getEndpoints()
            .prepareVideoUpload(type, itemId, file.name, file.length())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.error == true) {
                    onUploadFailure(IOException("Failed to prepare upload"))
                } else {
                    getAWSRequest(file, response)
                }
            }, { throwable ->
                if (!isCancelled) onUploadFailure(throwable)
            })
        subscriptions.add(subscription)
    }

    private fun getAWSRequest(file: File, prepareResponse: PrepareVideoUpload) {
        if (isCancelled) return

        // Runs on an io thread: it builds the multipart part, wraps its body so that written bytes
        // report progress, and executes the request synchronously.
        val subscription = Observable.fromCallable {
            val multiPart = AttachmentsHelper.convertFileToMultiPart(file, "file")
            val body = MultipartBody.Part.createFormData(
                "file",
                file.name,
                ProgressRequestBody(multiPart.body) { progress ->
                    if (!isCancelled) onUploadProgress(progress)
                }
            )
            val awsUploadRequest = RequestBodyHelper.getAwsUploadRequest(prepareResponse, body).also {
                // Stored before execute so that cancelUpload can abort a transfer already under
                // way; the finally block clears it on success or exception.
                currentCall.set(it)
            }
            try {
                val response = awsUploadRequest.execute()
                // A non-2xx response does not raise an error here; it yields false, which is still
                // passed on to finalizeUpload.
                response.isSuccessful
            } finally {
                currentCall.set(null)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ isAwsUploadSuccess ->
                if (!isCancelled) finalizeUpload(isAwsUploadSuccess, prepareResponse)
            }, { throwable ->
                if (!isCancelled) onUploadFailure(throwable)
            })
        subscriptions.add(subscription)
    }


    private fun finalizeUpload(
        isUploaded: Boolean,
        prepareVideoUpload: PrepareVideoUpload
    ) {
        if (isCancelled) return

        // If uploadedFile or its id is null, toString yields the text "null", and that text is
        // what gets sent.
        val currentlyUploadingId = (prepareVideoUpload.uploadedFile?.id).toString()
        val subscription = QualeVioApi.getEndpoints().finalizeVideoUpload(
            currentlyUploadingId, isUploaded
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (!isCancelled) {
                    // Runs before removeFirst. With 3 files, after the first one files.size is 3,
                    // so 3 − 3 + 2 = 2 gives "2 of 3". After the last one, 3 − 1 + 2 = 4 is capped
                    // to 3.
                    onUploadSuccess(currentlyUploadingId)
                    this.files.removeFirst()
                    // Recurses into the next file; the loop ends when prepare finds the list
                    // empty.
                    prepare()
                }
            }, { throwable ->
                if (!isCancelled) onUploadFailure(throwable)
            })
        subscriptions.add(subscription)
    }

    private fun updateProgress(progress: Int) {
        progressBar.progress = progress
    }

    private fun updateFileCount(current: Int, total: Int) {
        progressSubText.text = "$current of $total"
    }

    fun onUploadProgress(progress: Int) {
        // Progress comes from the io thread that writes the request body, so the view update is
        // posted to the UI thread.
        runOnUiThread {
            updateProgress(progress)
        }

    }

    private fun onUploadSuccess(fileId: String) {
        runOnUiThread {
            updateFileCount(minOf(totalFiles - files.size + 2, totalFiles), totalFiles)
        }
    }

    private fun onUploadFailure(error: Throwable) {
        runOnUiThread {
            Intent().apply {
                putExtra(EXTRA_ERROR_MESSAGE, error.message ?: "Upload failed")
                putExtra(EXTRA_UPLOAD_STATE, UPLOAD_STATE_FAILED)
                // setResult must run before finish so that the caller receives the message and the
                // failed state.
                setResult(Activity.RESULT_CANCELED, this)
            }
            finish()
        }
    }

    private fun onAllUploadsComplete() {
        runOnUiThread {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun cancelUpload() {
        // The flag is set first, so callbacks already queued on the main thread return without
        // acting.
        isCancelled = true
        // Aborting the call makes execute throw on the io thread; its error handler ignores this
        // because the flag is already set.
        currentCall.get()?.cancel()
        // clear() unsubscribes all held subscriptions but leaves the composite usable, unlike
        // unsubscribe().
        subscriptions.clear()

        // Set cancellation result
        Intent().apply {
            putExtra(EXTRA_UPLOAD_STATE, UPLOAD_STATE_CANCELLED)
            setResult(Activity.RESULT_CANCELED, this)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops any running step and request when the activity is destroyed, whatever the path
        // that led there.
        cancelUpload()
    }




    /**
     * Wraps another request body and passes through its type and length, only intercepting writes
     * to count bytes.
     */
    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val onProgress: (progress: Int) -> Unit
    ) : RequestBody() {

        override fun contentType(): MediaType? = delegate.contentType()

        override fun contentLength(): Long = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // May be -1 when the length is unknown; the guard below then reports 0.
            val totalBytes = contentLength()
            val progressSink = object : ForwardingSink(sink) {
                private var totalBytesWritten = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    totalBytesWritten += byteCount
                    // Long arithmetic: for example, 1,250,000 of 5,000,000 bytes written gives
                    // 125,000,000 / 5,000,000 = 25.
                    val progress = if (totalBytes > 0) (100 * totalBytesWritten / totalBytes).toInt() else 0
                    onProgress(progress)
                }
            }
            val buffer = progressSink.buffer()
            delegate.writeTo(buffer)
            // Without the flush, the bytes still held in the wrapping buffer would be neither
            // written nor counted.
            buffer.flush()
        }
    }
}
