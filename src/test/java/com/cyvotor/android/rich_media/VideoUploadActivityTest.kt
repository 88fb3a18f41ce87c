/*
 * Starts VideoUploadActivity with the intent from its createIntent and waits for the screen to
 * finish itself, then reads its result. A signed-in upload of two files ends with RESULT_OK, and
 * the backend then lists the new attachments. Without a signed-in member, the screen ends with
 * RESULT_CANCELED and UPLOAD_STATE_FAILED under EXTRA_UPLOAD_STATE.
 */
package com.cyvotor.android.rich_media

import android.app.Activity
import com.cyvotor.android.api.QualeVioApi
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Nothing in the app starts this screen; it is started here through its own createIntent. */
@RunWith(RobolectricTestRunner::class)
class VideoUploadActivityTest : AppTest() {
    @Test
    fun memberUploadsTwoVideosToAnActivity() {
        val from = signInAnn()
        shadowOf(from).nextStartedActivity // Home, which this test leaves out
        // Each file is written into the caller's cache directory with a short text body so that it
        // exists when the upload reads it.
        val files = listOf("first.mp4", "second.mp4").map { File(from.cacheDir, it).apply { writeText("(video $it)") } }
        val upload = Robolectric.buildActivity(VideoUploadActivity::class.java,
            VideoUploadActivity.createIntent(from, "Content", "108", files)).setup().get()
        // The upload runs asynchronously, and finishing is the only completion signal the test
        // polls.
        waitUntil { upload.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(upload).resultCode)
        val titles = QualeVioApi.endpoints.getActivityAttachments("108", 100).toBlocking().first().data!!.attachments!!.map { it.title }
        // The later upload is listed first, so second.mp4 comes before first.mp4, followed by the
        // My kneading attachment already on content 108.
        assertEquals(listOf("second.mp4", "first.mp4", "My kneading"), titles)
    }

    @Test
    fun anUploadThatFailsEndsCancelledWithTheFailedState() {
        // A bare Activity serves as the caller because this test signs no one in.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        val file = File(from.cacheDir, "first.mp4").apply { writeText("(video)") }
        val upload = Robolectric.buildActivity(VideoUploadActivity::class.java,
            VideoUploadActivity.createIntent(from, "Content", "108", listOf(file))).setup().get() // no member is signed in
        waitUntil { upload.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).resultCode)
        // The failure is reported in the result intent's EXTRA_UPLOAD_STATE extra, not only
        // through the CANCELED code.
        assertEquals(VideoUploadActivity.UPLOAD_STATE_FAILED, shadowOf(upload).resultIntent.getStringExtra(VideoUploadActivity.EXTRA_UPLOAD_STATE))
    }
}
