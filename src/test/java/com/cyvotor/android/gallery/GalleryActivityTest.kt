/*
 * Exercises an activity's files under Robolectric. The detail screen's grid opens a gallery at the
 * tapped file, the gallery posts comments and likes on that file, a video page plays, and a
 * view-all grid lists every file. detail() opens activity 101's detail screen and waits for it to
 * load, and tapFile() picks a tile by file id rather than by position. Each change made through a
 * screen is checked by reading it back from the API with blocking calls.
 */
package com.cyvotor.android.gallery

import android.content.Intent
import android.view.View
import android.widget.VideoView
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import com.afollestad.easyvideoplayer.EasyVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** An activity's files: the gallery opened from its files grid, and the grid of all files. */
@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest : AppTest() {

    /**
     * signedIn lets a caller that has already signed in, to upload files first, skip a second
     * sign-in.
     */
    private fun detail(signedIn: Boolean = false): ActivityDetailActivity {
        if (!signedIn) signInAnn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java)
            .putExtra("contentId", "101").putExtra("isModContent", true)
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().get()
        // The scroll view turning visible is taken as the sign that the detail has loaded.
        waitUntil { screen.scrollView.visibility == View.VISIBLE }
        return screen
    }

    /** Taps the tile of the file [id] in the detail screen's files grid. */
    private fun tapFile(screen: ActivityDetailActivity, id: Int): GalleryActivity {
        val position = screen.photosAdapter!!.content.indexOfFirst { it.id == id }
        // getView builds the tile straight from the adapter, so the grid needs no layout before
        // the click.
        screen.photosAdapter!!.getView(position, null, screen.gridView).performClick()
        return next(screen, GalleryActivity::class.java)
    }

    @Test
    fun theGalleryOpensAtTheTappedFileAndTakesACommentOnIt() {
        val gallery = tapFile(detail(), 402)
        waitUntil { gallery.getGalleryAdapter().count == 3 }
        // The gallery must open on the tapped file, not on its first page.
        assertEquals(402, gallery.getGalleryAdapter().content[gallery.viewPager.currentItem].id)
        waitUntil { gallery.getComments().map { it.id } == listOf(505) }

        gallery.editTextMessage.setText("Beautiful crumb.")
        gallery.sendImageView.performClick()
        waitUntil { gallery.getComments().size == 2 }
        // The server now holds the existing comment plus the new one.
        assertEquals(2, QualeVioApi.endpoints.getContentAttachmentComments("402").toBlocking().first().data!!.comments!!.size)

        waitUntil { gallery.likeButton.visibility == View.VISIBLE } // the file's own details have come
        gallery.likeButton.performClick()
        // The view holds only a drawable, so its source resource is read from the drawable's
        // shadow.
        waitUntil { shadowOf(gallery.likeButton.drawable).createdFromResId == R.drawable.like_filled }
        assertEquals(true, QualeVioApi.endpoints.getActivityAttachment("402").toBlocking().first().data!!.contentAttachment!!.isLiked)
    }

    @Test
    fun aVideoPagePlaysTheStoredFile() {
        val gallery = tapFile(detail(), 403)
        waitUntil { gallery.getGalleryAdapter().count == 3 }
        lateinit var player: EasyVideoPlayer
        waitUntil { // the video's page, with its player shown
            (0 until gallery.viewPager.childCount).map { gallery.viewPager.getChildAt(it).findViewById<EasyVideoPlayer>(R.id.player)!! }
                .firstOrNull { it.visibility == View.VISIBLE }?.also { player = it } != null
        }
        // The player's first child is the VideoView whose playing state is checked.
        val video = player.getChildAt(0) as VideoView
        // a tap plays once the file's stored address is resolved
        val address = VideoView::class.java.getDeclaredField("mUri").apply { isAccessible = true }
        // VideoView keeps the address in its private mUri field, read here by reflection; polling
        // until it is set keeps the tap from coming before the source is known.
        waitUntil { address.get(video) != null }
        player.performClick()
        assertTrue(video.isPlaying)
    }

    @Test
    fun viewAllShowsEveryFileInAGridThatOpensTheGallery() {
        signInAnn()
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "jar.png").apply { writeBytes(ByteArray(100)) }
        // Three uploads bring activity 101 to six files, after which the view-all button is
        // expected to be visible.
        repeat(3) {
            QualeVioApi.endpoints.postContentAttachment("101", 1, "title", "description", AttachmentsHelper.convertFileToMultiPart(1, 0, photo, "file1"))
                .toBlocking().first()
        }
        val screen = detail(signedIn = true)
        assertEquals(View.VISIBLE, screen.viewAllFilesButton.visibility)
        screen.viewAllFilesButton.performClick()
        val grid = next(screen, GridActivity::class.java)
        waitUntil { grid.gridView.adapter.count == 7 } // the add tile and the six files
        grid.gridView.adapter.getView(2, null, grid.gridView).performClick()
        next(grid, GalleryActivity::class.java)
    }
}
