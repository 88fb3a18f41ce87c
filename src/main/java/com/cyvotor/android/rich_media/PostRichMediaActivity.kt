/*
 * Records or picks a video, copies it into a timestamped file under the public Movies folder,
 * checks its length and uploads it, then celebrates with confetti. onCreate reads contentId and
 * mediaType from the saved state or the launch extras and starts either the camera or the picker.
 * Each flow calls getOutputMediaFile(3) to set mediaFile before launching. onActivityResult copies
 * the returned content into mediaFile, reads the duration and hands the file to uploadVideo, which
 * runs a prepare, storage upload and finalize sequence. A successful finalize triggers animate;
 * failures show a toast and reveal the done button.
 */
package com.cyvotor.android.rich_media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.events.PostedAttachmentEvent
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.library.R
import com.tbruyelle.rxpermissions3.RxPermissions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import nl.dionsegijn.konfetti.core.PartyFactory
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.xml.KonfettiView

class PostRichMediaActivity : BaseActivity() {

    val TAG = "RichMediaActivity"


    /**
     * Request code for the camera capture; onActivityResult never compares request codes, so the
     * camera and picker results both go through the same copy-and-upload path.
     */
    private val CAMERA_RQ = 6969

    /**
     * Destination file set by getOutputMediaFile. It stays null if the type is not 3 or the folder
     * can't be created, and then onActivityResult skips the copy and upload.
     */
    private var mediaFile : File?= null
    /**
     * Content Uri taken from the result Intent of the camera or picker.
     */
    private var fileUri : Uri ?= null
    private val CAMERA_PICKER = 7171

    /**
     * Built once in onCreate and shared by all three confetti effects; it is lateinit, so explode,
     * parade and rain must not run before onCreate.
     */
    private lateinit var drawableShape: Shape.DrawableShape
    private var konfettiView : KonfettiView ?= null
    private var youDidIt : TextView ?= null
    private var doneButton : Button ?=null
    private var postedImage : ImageView ?= null
    /**
     * Id sent to prepareVideoUpload; uploadVideo asserts it is non-null when it builds the
     * request.
     */
    private var contentId : String ?= null

    /**
     * Chooses the flow in onCreate: "CAMERA" or "PICKER". Any other value, or null, starts neither
     * and leaves only the layout on screen.
     */
    private var mediaType : String ?= null

    override fun getPresenter(): BasePresenter? {
        return null
    }
 override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confetti)

     // On a fresh launch the Intent extras take the place of the saved state, so both fields are
     // read from whichever bundle exists; if neither exists, both stay null.
     var _savedInstanceState = savedInstanceState
        if (_savedInstanceState == null) {
            // No savedInstanceState is available so obtain any extras
            var extras: Bundle? = intent.extras
            if (extras != null) {
                _savedInstanceState = extras
            }
        }

        contentId = _savedInstanceState?.getString("contentId")
        mediaType = _savedInstanceState?.getString("mediaType")
        drawableShape = Shape.DrawableShape(
            ContextCompat.getDrawable(
                applicationContext!!,
                R.drawable.country_id
            )!!, true )

        konfettiView = findViewById(R.id.konfettiView)
        youDidIt = findViewById(R.id.you_did_it)
        doneButton = findViewById(R.id.doneButton)
        postedImage = findViewById(R.id.postedImage)

        // Done only closes the screen. It is revealed by animate on success or by showUploadError
        // on failure.
        doneButton?.setOnClickListener {
            this.finish()
        }

        setShowActionBar(false)

        Emitter(duration = 5, TimeUnit.SECONDS).perSecond(50)
       when(this.mediaType){
           "CAMERA" -> showCamera()
           "PICKER" -> showPicker()
       }

    }

    /**
     * Builds a name of VID_, a yyyyMMdd_HHmmss timestamp and .mp4 inside SMW_VIDEO under the
     * public Movies directory, and stores it in mediaFile. Only type 3 assigns mediaFile; other
     * types leave it unchanged.
     */
    fun getOutputMediaFile(type: Int): Uri? {
            if (Environment.getExternalStorageState() != null) {
                val mediaStorageDir =
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SMW_VIDEO")
                // If the folder is missing and mkdirs fails, the method returns before mediaFile
                // is set.
                if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                    Log.d("RichMediaActivityTag", "failed to create directory")
                    return null
                }

                // Create a media file name
                val timeStamp =
                    SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                when (type) {
                    3 -> {
                        mediaFile = File(mediaStorageDir.path.toString() + File.separator + "VID_" + timeStamp + ".mp4")
                    }
                    else -> {
                        return null
                    }
                }

            }
        return null
        }


    /**
     * Three steps: prepareVideoUpload registers the file name and byte length against contentId
     * and returns upload details. The file is then sent as a multipart part named "file" with the
     * request those details build. Finally finalizeVideoUpload reports the uploaded file id and
     * whether that request succeeded. Failures in the prepare and finalize callbacks go to
     * showUploadError.
     */
    private fun uploadVideo(file: File){
        baseActivity.uploadCancelDismiss = true
        try {
            Logger.i(TAG, "uploadVideo attachments: " + file.path)

            QualeVioApi
                .endpoints
                .prepareVideoUpload("Content", contentId!!, file.name, file.length())
                .subscribe({ prepareVideoUpload ->
                    try {
                        Logger.i(TAG, String.format("error: %s", prepareVideoUpload.error))
                        val request = RequestBodyHelper.getAwsUploadRequest(
                            prepareVideoUpload,
                            AttachmentsHelper.convertFileToMultiPart(
                                file,
                                "file"
                            )
                        )
                        // execute runs synchronously on whichever thread delivers the prepare
                        // result. Its success flag is passed to finalize instead of ending the
                        // chain, so finalize is called even when the storage request fails.
                        val awsUploadCallSucceeded = request.execute().isSuccessful
                        Logger.i(
                            TAG,
                            String.format("isSuccessful %s", awsUploadCallSucceeded)
                        )

                        // the upload itself already happened at this point
                        QualeVioApi
                            .run {
                                QualeVioApi
                                    .endpoints
                                    .finalizeVideoUpload(
                                        prepareVideoUpload.uploadedFile?.id.toString(),
                                        awsUploadCallSucceeded
                                    )
                            }
                            .subscribe({ baseApiResponse ->
                                Logger.i(
                                    TAG,
                                    "Date: " + JsonHelper.convertToString(baseApiResponse.data)
                                )
                                BusProvider.post(
                                    UploadFileEvent(
                                        1,
                                        0,
                                        100
                                    )
                                )
                                // Celebration and events only follow a successful finalize; a
                                // finalize error is printed and reported to the user.
                                animate()
                                BusProvider.post(PostedAttachmentEvent())

                                // Analytics records the attachment type of the file, destination
                                // Comment and Is_Reel true.
                                val props =
                                    EventProperty.getAttachmentsProperties(
                                        AttachmentsHelper.getAttachmentType(file), AttachmentDestination.Comment
                                    ).toMutableList()
                                props.add(EventProperty("Is_Reel", true))
                                FCApp.analyticsManager?.logEvent(
                                    EventDetails(EventName.ATTACHED_FILE)
                                        .withProperties(props)
                                )


                            }, { throwable ->
                                throwable.printStackTrace()
                                showUploadError()
                            })

                    } catch (e: Exception) {
                        e.printStackTrace()
                        showUploadError()
                    }
                })
                { throwable ->
                    throwable.printStackTrace()
                    // Reached when the prepare request itself fails.
                    showUploadError()
                }

        } catch (e: Exception) {
            // Catches only exceptions thrown while building and subscribing the chain, such as the
            // contentId assertion. These are printed, with no toast.
            e.printStackTrace()
        }
    }


    /**
     * Posts to the UI thread so it can be called from any subscriber thread. The toast plus the
     * visible Done button let the user leave.
     */
    private fun showUploadError() {
        runOnUiThread {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show()
            doneButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Asks for camera, audio and storage permissions. toList waits for all three answers, but only
     * the camera result decides whether capture starts. If the camera is denied, nothing else
     * happens and the screen stays open.
     */
    fun showCamera(){
        val rxPermissions = RxPermissions(this)
        rxPermissions
            .requestEach(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .toList() // Collects every permission result before deciding.
            .subscribe { permissions ->
                val permission = permissions.first { it.name == Manifest.permission.CAMERA }
                Log.i("PermissionT", "permission: " + permission.name + " granted: " + permission.granted)
                // Launches only when the camera permission is granted.
                if (permission.granted) {
                    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    // Calling getOutputMediaFile(3) here also sets mediaFile, the file that
                    // onActivityResult copies into.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFile(3))
                    intent.putExtra("android.intent.extras.CAMERA_FACING", 1) // Use 1 for front and 0 for back camera
                    intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                    // 300000 ms is the same five-minute cap that onActivityResult checks.
                    intent.putExtra("android.intent.extra.durationLimit", 300000) //5 minutes
                    intent.putExtra("android.intent.extra.videoQuality", 1) //1 - high quality
                    startActivityForResult(intent, CAMERA_RQ)
                }
            }

    }

    fun showPicker(){
        val photoPickerIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Intent(MediaStore.ACTION_PICK_IMAGES) else Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFile(3))
        photoPickerIntent.type = "video/*"
        startActivityForResult(photoPickerIntent, CAMERA_PICKER)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result, such as a cancelled capture or pick, closes the screen.
        if (resultCode != Activity.RESULT_OK) {
            this@PostRichMediaActivity.finish()
            return
        }
        // If the result has no data Uri, fileUri keeps its earlier value; when that is still null,
        // nothing further happens and the screen stays open.
        if (data != null && data.data != null) {
            fileUri = data.data
        }
        if (fileUri != null && mediaFile != null) {
            //copy the selected video into mediaFile
            try {
                // Streams the content into mediaFile 1024 bytes at a time; use closes both streams
                // even when a read or write throws.
                val inps = contentResolver.openInputStream(fileUri!!)
                inps?.use {
                    FileOutputStream(mediaFile).use { output ->
                        val buffer = ByteArray(1024)
                        var size: Int
                        while (inps!!.read(buffer).also { size = it } != -1) {
                            output.write(buffer, 0, size)
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show()
                this.finish()
                return
            }
            if (mediaFile != null && fileUri != null) {
                // Duration is read from fileUri, not from the copy. Any failure shows a toast and
                // closes the screen.
                val videoDuration  = try {
                    getVideoDuration(fileUri!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show()
                    this.finish()
                    return
                }

               // Duration is in milliseconds: 299999 uploads, while exactly 300000 is rejected
               // with a toast and the screen closes.
               if (videoDuration < 300000L){ //5 minutes
                   uploadVideo(mediaFile!!)
               }
                else{
                   Toast.makeText(this, "Video duration cannot exceed 5 minutes", Toast.LENGTH_SHORT).show()
                   this.finish()
               }
            }
        }
    }


     /**
      * Reads METADATA_KEY_DURATION, a millisecond string such as "45000", and parses it to 45000L.
      * Missing metadata throws at the !!, and a non-numeric value throws in parseLong; the caller
      * catches both. release runs in finally, so the retriever is freed either way.
      */
     private fun getVideoDuration(videoUri: Uri) : Long {
        val retriever = MediaMetadataRetriever()

        try {
            retriever.setDataSource(this, videoUri)
            val duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            val timeRemaining: Long = java.lang.Long.parseLong(duration)
            return timeRemaining
        } finally {
            retriever.release()
        }
    }

    /**
     * Reveals Done, the success text and the posted image at once. It then fires one burst at 700
     * ms, and a second burst with side streams at 1200 ms. Handler() binds to the calling thread's
     * Looper.
     */
    fun animate(){
        Handler().postDelayed(Runnable {
            explode()
        }, 700)
        Handler().postDelayed(Runnable {
            explode()
            parade()
        }, 1200)
        doneButton?.visibility = View.VISIBLE
        youDidIt?.visibility = View.VISIBLE
        postedImage?.visibility =View.VISIBLE


    }


    /**
     * A single 100 ms burst of up to 100 pieces in every direction. It starts from halfway across
     * and 30% down the view.
     */
    fun explode() {
        konfettiView!!.start(
            PartyFactory(Emitter(duration = 100, TimeUnit.MILLISECONDS).max(100))
                .spread(360)
                .shapes(listOf(Shape.Square, Shape.Circle, drawableShape))
                .colors(listOf(0xfce18a, 0xff726d, 0xf4306d, 0xb48def))
                .setSpeedBetween(0f, 30f)
                .position(Position.Relative(0.5, 0.3))
                .build()
        )
    }


    /**
     * Two five-second streams at 30 pieces per second from the left and right edges at mid-height.
     * They are angled -45 and 225 degrees, so both head upward and inward.
     */
    fun parade() {
        konfettiView!!.start(
            PartyFactory(Emitter(duration = 5, TimeUnit.SECONDS).perSecond(30))
                .angle(-45)
                .spread(30)
                .shapes(listOf(Shape.Square, Shape.Circle, drawableShape))
                .colors(listOf(0xfce18a, 0xff726d, 0xf4306d, 0xb48def))
                .setSpeedBetween(10f, 30f)
                .position(Position.Relative(0.0, 0.5))
                .build(),

            PartyFactory(Emitter(duration = 5, TimeUnit.SECONDS).perSecond(30))
                .angle(225)
                .spread(30)
                .shapes(listOf(Shape.Square, Shape.Circle, drawableShape))
                .colors(listOf(0xfce18a, 0xff726d, 0xf4306d, 0xb48def))
                .setSpeedBetween(10f, 30f)
                .position(Position.Relative(1.0, 0.5))
                .build()
        )
    }

    /**
     * Five seconds at 100 pieces per second, emitted anywhere along the top edge from the left
     * corner to the right, heading down at angle 90.
     */
    fun rain() {
        konfettiView!!.start(
            PartyFactory(Emitter(duration = 5, TimeUnit.SECONDS).perSecond(100))
                .angle(90)
                .spread(360)
                .shapes(listOf(Shape.Square, Shape.Circle, drawableShape))
                .colors(listOf(0xfce18a, 0xff726d, 0xf4306d, 0xb48def))
                .setSpeedBetween(0f, 15f)
                .position(Position.Relative(0.0, 0.0).between(Position.Relative(1.0, 0.0)))
                .build()
        )
    }
}
