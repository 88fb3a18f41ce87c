/*
 * Checks the video picker path of the rich-media screen. The screen starts a picker for a result
 * when it is created, and that result decides what happens next. A picked video whose duration
 * metadata reads 300000 ms, exactly five minutes, is refused with a toast and the screen closes; a
 * cancelled pick closes it too.
 */
package com.cyvotor.android.rich_media

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.qualevio.multitenant.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostRichMediaActivityTest : AppTest() {
    @Test
    fun aVideoOfFiveMinutesOrMoreIsRefusedAndACancelledPickCloses() {
        val long = start()
        val video = Uri.fromFile(File(long.cacheDir, "long.mp4").apply { writeText("(five minutes)") })
        // The duration is registered with the metadata shadow for this URI's data source, so the
        // file's own contents are never read as video.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(long, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "300000")
        // The result is delivered against the intent the screen itself started, which ties it to
        // that request.
        shadowOf(long).receiveResult(shadowOf(long).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(video))
        assertEquals("Video duration cannot exceed 5 minutes", ShadowToast.getTextOfLatestToast())
        assertTrue(long.isFinishing)

        val cancelled = start()
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
    }

    /** The screen as the rich-media activity's "pick a video" starts it. */
    private fun start() = Robolectric.buildActivity(PostRichMediaActivity::class.java,
        Intent().putExtra("contentId", "108").putExtra("mediaType", "PICKER")).setup().get()
}
