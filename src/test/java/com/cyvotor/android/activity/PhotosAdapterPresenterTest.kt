/*
 * Drives the activity detail screen's files grid under Robolectric. Each test signs in, opens
 * activity 101 as moderator content, taps the grid's first tile to reach the attach dialog, and
 * answers the camera or picker intent the screen starts. It then polls both the server's
 * attachment list and the grid's adapter until the upload lands or is cancelled. Order inside a
 * test matters: a result can only be delivered once the screen has started its intent for a
 * result. Grid counts run one above the server's file count, because position 0 is the add tile.
 */
package com.cyvotor.android.activity

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowDialog
import pl.aprilapps.easyphotopicker.EasyImageFileProvider
import java.io.File
import kotlin.random.Random

/** Files added to an activity from its files grid: the add tile, the camera or the picker, the upload. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosAdapterPresenterTest : AppTest() {

    private fun open(contentId: String): ActivityDetailActivity {
        // Signs in before the screen is built, so its loads run as the signed-in member; setup()
        // takes the activity through create, start and resume.
        signInAnn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java)
            .putExtra("contentId", contentId).putExtra("isModContent", true)
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().get()
        // The scroll view turning visible is what the tests wait on before they touch the grid.
        waitUntil { screen.scrollView.visibility == View.VISIBLE }
        return screen
    }

    /**
     * Reads the activity's attachments straight from the server and blocks for the first answer.
     * The limit of 1000 keeps every file in one page for the counts compared below. It throws if
     * the response carries no data or no attachment list.
     */
    private fun files(contentId: String) = QualeVioApi.endpoints.getActivityAttachments(contentId, 1000).toBlocking().first().data!!.attachments!!

    /** Taps the add tile and picks [option] in the attach dialog. */
    private fun attach(screen: ActivityDetailActivity, option: Int) {
        // Position 0 is the add tile. Clicking the view the adapter builds for it opens the attach
        // dialog, which is then the latest dialog.
        screen.photosAdapter!!.getView(0, null, screen.gridView).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(option)!!.performClick()
    }

    /**
     * Random pixels compress poorly, so the JPEG written from this 300×300 bitmap stays sizeable
     * rather than tiny. The fixed seed 7 gives the same pixels on every run.
     */
    private fun noise(): Bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
        val random = Random(7)
        for (x in 0 until width) for (y in 0 until height) setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)))
    }

    /** Takes a photo for the activity with the camera (a camera app writes where it is asked to). */
    private fun takePhoto(screen: ActivityDetailActivity) {
        val app = RuntimeEnvironment.getApplication()
        // Grants the camera, audio and storage permissions in the shadow application before the
        // tap, so the attach flow finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers the picker library's file provider under this authority, so that writes to the
        // capture output URI through the content resolver reach a real file.
        Robolectric.buildContentProvider(EasyImageFileProvider::class.java).create(ProviderInfo().apply {
            authority = "com.qualevio.multitenant.easyphotopicker.fileprovider"; grantUriPermissions = true })
        attach(screen, R.id.textTakePhoto)
        // The capture intent may be started asynchronously. This therefore peeks without consuming
        // until an intent with the capture action is queued, and the next line takes it off the
        // queue.
        waitUntil { shadowOf(screen).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Plays the camera app: a 95-quality JPEG is written to the URI the screen passed in
        // EXTRA_OUTPUT.
        app.contentResolver.openOutputStream(output)!!.use { noise().compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // RESULT_OK with an empty intent matches what a camera that wrote to EXTRA_OUTPUT returns,
        // so the screen has to read the photo from the output URI.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, Intent())
    }

    @Test
    fun aPhotoTakenWithTheCameraIsUploadedWithProgressAndShowsInTheGrid() {
        val screen = open("101")
        // Three files on the server plus the add tile make 4.
        assertEquals(4, screen.photosAdapter!!.count)
        takePhoto(screen)
        // The upload dialog has to appear while the upload runs, before the counts are checked.
        waitUntil { screen.uploadAlertDialog?.isShowing == true }
        // The server count rises from 3 to 4, then the grid from 4 to 5. The label counts files
        // only, without the add tile, so it reads 4.
        waitUntil { files("101").size == 4 }
        waitUntil { screen.photosAdapter!!.count == 5 }
        assertEquals("4 files", screen.filesCountText.text.toString())
    }

    @Test
    fun cancellingTheUploadStopsItAndClosesTheActivity() {
        val screen = open("101")
        takePhoto(screen)
        waitUntil { screen.uploadAlertDialog?.isShowing == true }
        // Cancel is tapped while the upload dialog is still showing.
        screen.uploadAlertDialog!!.findViewById<View>(R.id.cancelText)!!.performClick()
        // Cancelling closes the screen at once, then the pending list empties and the server keeps
        // its original 3 files.
        assertTrue(screen.isFinishing)
        waitUntil { screen.photosAdapter!!.attachmentPresenter.attachments.isEmpty() }
        assertEquals(3, files("101").size)
    }

    @Test
    fun aVideoFromThePickerGoesThroughTheBucketAndIsFinalized() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Serves MediaStore.AUTHORITY with Robolectric's fake provider, so the insert and query
        // below go through a working media store.
        Robolectric.buildContentProvider(FakeMediaProvider::class.java).create(MediaStore.AUTHORITY)
        val video = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "loaf.mp4"); put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4") })!!
        // The row's DATA column gives a file path. 5000 bytes are written there (0 to 127, then
        // −128 upward, as toByte wraps), so the picked video has content to read.
        app.contentResolver.query(video, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            it.moveToFirst()
            File(it.getString(0)).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(5000) { i -> i.toByte() })
        }
        val screen = open("101")
        attach(screen, R.id.textPickPhoto)

        waitUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        // The pick option has to start the photo-picker action; the result then returns the media
        // store video URI as its data.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(video))

        waitUntil { files("101").size == 4 }
        // The first attachment the server lists has to be typed VIDEO, after which the grid grows
        // to 5 including the add tile.
        assertEquals("VIDEO", files("101").first().type.toString())
        waitUntil { screen.photosAdapter!!.count == 5 }
    }
}
