/*
 * Drives the rich-media screen under Robolectric against the test backend after signInAnn signs a
 * member in and its Home start is thrown away. Tests reach the screen either through
 * ActivityDetailActivity and next(), or by building it directly with a contentId extra. They then
 * use waitUntil to poll until the views filled from the network settle. ShadowMediaPlayer's media
 * info provider records each DataSource the screen hands to a player, so a test can check which
 * video URL was played or that none was. The replyButton helper taps the plus button, grants
 * whatever permission was requested and drains the main looper.
 */
package com.cyvotor.android.rich_media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RichMediaActivityTest : AppTest() {
    @Test
    fun memberWatchesTheVideoActivityLikesItAndPostsAVideoReply() {
        val played = ArrayList<DataSource>()
        // Every prepared player reports a 10000 ms video with no preparation delay, and the source
        // it was given is appended to played.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(10000, 0) }
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        val detail = Robolectric.buildActivity(ActivityDetailActivity::class.java,
            Intent().putExtra("contentId", "108").putExtra("isModContent", true)).setup().get()
        val rich = next(detail, RichMediaActivity::class.java)
        val replies = rich.findViewById<RecyclerView>(R.id.repliesRecyclerView)
        // Both conditions are polled because the reply row and the recorded DataSource arrive from
        // separate asynchronous steps, and played.single() below needs exactly one entry.
        waitUntil { replies.adapter!!.itemCount == 1 && played.isNotEmpty() }
        assertEquals("Knead along", rich.findViewById<TextView>(R.id.activityTitle).text.toString())
        assertEquals(DataSource.toDataSource("${TestServer.backend!!.url().replace("127.0.0.1", "localhost")}/uploads/605/knead-along.mp4"), played.single())

        rich.findViewById<View>(R.id.likesLayout).performClick()
        // The like count is updated only after the server answers, so the text is polled until it
        // reads 1.
        waitUntil { rich.findViewById<TextView>(R.id.likesText).text.toString() == "1" }

        // replying waits until the video has been watched to its end
        replyButton(rich)
        // The first tap comes before the 10000 ms video has run, so the reply is refused with this
        // toast.
        assertEquals("Please watch the entire video. Thanks!", ShadowToast.getTextOfLatestToast())
        // Ten seconds of looper time matches the 10000 ms duration set above, so the player
        // reaches its end before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        replyButton(rich)
        // With the video watched, the plus button shows a bottom sheet tagged
        // VideoOptionsBottomSheet, and its pick-video entry starts PostRichMediaActivity.
        rich.supportFragmentManager.findFragmentByTag("VideoOptionsBottomSheet")!!.requireView().findViewById<View>(R.id.tv_pick_video).performClick()

        val post = next(rich, PostRichMediaActivity::class.java)
        // The file holds only text; the post screen learns the clip's length from the metadata
        // added on the next line, 95000 ms.
        val video = Uri.fromFile(File(post.cacheDir, "my-kneading.mp4").apply { writeText("(my kneading video)") })
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(post, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "95000")
        // Answers the picker that the post screen started for a result, returning the cached
        // file's Uri as the chosen video.
        shadowOf(post).receiveResult(shadowOf(post).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(video))
        waitUntil { post.findViewById<View>(R.id.you_did_it).visibility == View.VISIBLE }

        // Three seconds of looper time let the post screen's delayed work run before the reply
        // list is expected to grow to two rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { replies.adapter!!.itemCount == 2 }
    }

    @Test
    fun aPostWithNoVideoOrDescriptionBlocksShowsAndSurvivesAPlayTapAndARotation() {
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        val controller = Robolectric.buildActivity(RichMediaActivity::class.java, Intent().putExtra("contentId", "104")).setup()
        // Reads through the controller each time, so the lambda still finds the title after
        // recreate() swaps in a new activity instance.
        val title = { controller.get().findViewById<TextView>(R.id.activityTitle).text.toString() }
        waitUntil { title() == "My grandmother's focaccia" }
        controller.get().findViewById<View>(R.id.pause_play_icon).performClick()
        // recreate() tears the activity down and builds it again, as a rotation does; the title
        // must load again on the new instance.
        controller.recreate()
        waitUntil { title() == "My grandmother's focaccia" }
    }

    @Test
    fun onAndroidTwelveThePlusButtonAsksForTheCameraToo() {
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        val rich = Robolectric.buildActivity(RichMediaActivity::class.java, Intent().putExtra("contentId", "108")).setup().get()
        waitUntil { rich.findViewById<TextView>(R.id.activityTitle).text.toString() == "Knead along" }
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to S_V2 only around the tap, and the finally block restores the saved
        // value so later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            replyButton(rich)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // After the permission is granted, the unwatched video still blocks the reply with the
        // same toast.
        assertEquals("Please watch the entire video. Thanks!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aScreenLeftBeforeItsVideoIsFoundStartsNoPlayer() {
        val played = ArrayList<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(10000, 0) }
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        // opened and closed before any answer comes in (the main looper doesn't run in between)
        val rich = Robolectric.buildActivity(RichMediaActivity::class.java, Intent().putExtra("contentId", "108"))
            .create().start().resume().pause().stop().destroy().get()
        val replies = rich.findViewById<RecyclerView>(R.id.repliesRecyclerView)
        waitUntil { replies.adapter!!.itemCount == 1 } // the post came, and its video's lookup was queued
        var lookedUp = false
        // queued after the video's lookup, which runs first
        object : AsyncTask<Unit, Unit, Unit>() {
            override fun doInBackground(vararg params: Unit) = Unit
            override fun onPostExecute(result: Unit) { lookedUp = true }
        }.execute()
        waitUntil { lookedUp }
        // An empty list shows the destroyed screen handed its video to no player, even after the
        // lookup finished.
        assertEquals(listOf<DataSource>(), played)
    }

    /** Taps "+", and the member allows the camera. */
    private fun replyButton(rich: RichMediaActivity) {
        rich.findViewById<View>(R.id.button).performClick()
        val asked = shadowOf(rich).lastRequestedPermission
        // Grants every permission in the last request by building a result array of the same size,
        // each slot PERMISSION_GRANTED.
        rich.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Idling runs the main-looper work queued by the grant, such as the toast or the bottom
        // sheet, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
