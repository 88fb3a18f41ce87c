/*
 * Follows a reply from the rich-media screen into VideoRepliesActivity's full-screen pager, then
 * likes the reply and flags it through the page's views and two dialogs. The test waits for the
 * reply row and a filled redirectUrlCache before tapping. It then takes the first page's
 * VideoViewHolder out of the ViewPager2's inner RecyclerView. The flag is confirmed on the backend
 * by fetching attachment 406 through QualeVioApi.endpoints and blocking on its first emission.
 */
package com.cyvotor.android.rich_media

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoRepliesActivityTest : AppTest() {
    @Test
    fun memberWatchesAReplyFullScreenLikesAndFlagsIt() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10000, 0) }
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        val rich = Robolectric.buildActivity(RichMediaActivity::class.java, Intent().putExtra("contentId", "108")).setup().get()
        val replies = rich.findViewById<RecyclerView>(R.id.repliesRecyclerView)
        // The tap waits for redirectUrlCache to hold at least one entry as well as for the single
        // reply row.
        waitUntil { replies.adapter!!.itemCount == 1 && rich.redirectUrlCache.isNotEmpty() }
        replies.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val watch = next(rich, VideoRepliesActivity::class.java)
        lateinit var page: VerticalVideosAdapter.VideoViewHolder
        // ViewPager2 keeps its pages in a RecyclerView as its first child; the holder is saved in
        // page once its player has a current media item.
        waitUntil { // the reply's page, playing its video
            ((watch.findViewById<ViewPager2>(R.id.viewPagerVideos).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)
                as VerticalVideosAdapter.VideoViewHolder?)?.also { page = it }?.exoPlayer?.currentMediaItem != null
        }
        assertEquals("bob", page.usernameText.text.toString())
        // The player's media item URI is the reply's upload path on the backend, with localhost in
        // place of 127.0.0.1.
        assertEquals("${TestServer.backend!!.url().replace("127.0.0.1", "localhost")}/uploads/606/my-kneading.mp4", page.exoPlayer.currentMediaItem!!.playbackProperties!!.uri.toString())

        page.likesLayout.performClick()
        waitUntil { page.likesText.text.toString() == "1" }
        page.moreIcon.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() // report a concern
        // Idling lets the first dialog's click open the second dialog before it is fetched as the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() // OK, with no reason given
        waitUntil { ShadowToast.getTextOfLatestToast() == watch.getString(R.string.thank_you_for_flagging) }
        // Blocks on the first emission of the attachment request so that the flag is read back
        // from the server rather than from the screen.
        assertTrue(QualeVioApi.endpoints.getActivityAttachment("406").toBlocking().first().data!!.contentAttachment!!.isFlagged)
    }
}
