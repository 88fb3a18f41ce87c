/*
 * Opens the stand-alone comments screen with the extras the rich-media screens pass, and checks
 * loading, sorting, posting, paging and link taps against the test server. The open helper signs
 * in unless the caller already did, applies the extras to the intent and builds the screen. Checks
 * poll getComments() because loads and posts finish asynchronously. Two tests seed comments
 * through the API before opening, so they sign in themselves and pass signedIn = true to avoid a
 * second sign-in.
 */
package com.cyvotor.android.comments

import android.content.Intent
import android.text.Spannable
import android.view.MotionEvent
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.web.WebContainerActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The thread screen as the rich-media screens open it: an activity's thread, or one video reply's. */
@RunWith(RobolectricTestRunner::class)
class CommentsActivityTest : AppTest() {

    /**
     * extras runs with the intent as receiver, so callers write bare putExtra calls.
     */
    private fun open(signedIn: Boolean = false, extras: Intent.() -> Unit): CommentsActivity {
        if (!signedIn) signInAnn()
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentsActivity::class.java).apply(extras)
        return Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
    }

    @Test
    fun anActivitysThreadFromTheVideoScreenTakesAComment() {
        // RichMediaActivity's comments button
        val screen = open {
            putExtra("contentId", "101"); putExtra("isPostingAttachmentsToCommentsEnabled", false); putExtra("isPostingAttachmentEnabled", false)
        }
        // In the default order, 502 comes before 501.
        waitUntil { screen.getComments().map { it.id } == listOf(502, 501) }
        // 501 has a reply, so it leads when the thread is sorted by popularity
        screen.onOptionsItemSelected(RoboMenuItem(R.id.itemPopularity))
        waitUntil { screen.getComments().map { it.id } == listOf(501, 502) }
        screen.editTextMessage.setText("Great video.")
        screen.sendImageView.performClick()
        // The new comment joins the two that were loaded, making 3.
        waitUntil { screen.getComments().size == 3 }
    }

    @Test
    fun aLinkInACommentThatNamesNoActivityOpensOnTheWeb() {
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        // Both links are built on the test backend's base URL: the content path alone, and with
        // one more segment. Each has to open in the web container.
        val site = TestServer.backend!!.url()
        val text = { s: String -> RequestBodyHelper.constructResponseBodyParameter(s) }
        for (link in listOf("$site/member/v2/content", "$site/member/v2/content/recipes")) {
            // Posts each link as an anchor in a comment on 105, which starts with no comments, so
            // the screen later lists exactly 2.
            QualeVioApi.endpoints.postComment(text("105"), text("<a href=\"$link\">our recipes</a>"), text("105"), text("our recipes"), false, false, ArrayList())
                .toBlocking().first()
        }
        val screen = open(signedIn = true) { putExtra("contentId", "105") }
        waitUntil { screen.getComments().size == 2 }
        // The list is measured and laid out by hand at 1000×5000, so both rows have view holders
        // to find.
        screen.recyclerView.measure(0, 0)
        screen.recyclerView.layout(0, 0, 1000, 5000)
        for (position in 0..1) {
            val message = (screen.recyclerView.findViewHolderForAdapterPosition(position) as CommentsAdapter.ViewHolder).descriptionTextView
            // An ACTION_UP at (1,1) goes to the message's movement method. The whole message is
            // the anchor, so this counts as a tap on the link.
            message.movementMethod.onTouchEvent(message, message.text as Spannable, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
            // Each tap has to start the web container; nextStartedActivity also removes it, so the
            // second pass sees only its own.
            assertEquals(WebContainerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aVideoReplysOwnThreadTakesCommentsOnThatFile() {
        // VerticalVideosAdapter's comments button: one attachment's thread on its own
        val screen = open {
            putExtra("attachmentId", "402"); putExtra("contentId", "101"); putExtra("isPostingAttachmentsToCommentsEnabled", false)
            putExtra("isPostingAttachmentEnabled", false); putExtra("standAlone", true)
        }
        // Attachment 402's thread holds only comment 505.
        waitUntil { screen.getComments().map { it.id } == listOf(505) }
        screen.editTextMessage.setText("Nice crumb!")
        screen.sendImageView.performClick()
        waitUntil { screen.getComments().size == 2 }
        // The server's thread for attachment 402 now holds 505 and the new comment, 2 in all.
        assertEquals(2, QualeVioApi.endpoints.getContentAttachmentComments("402").toBlocking().first().data!!.comments!!.size)
    }

    @Test
    fun scrollingToTheEndOfTheThreadLoadsTheNextPage() {
        signInAnn()
        val text = { s: String -> RequestBodyHelper.constructResponseBodyParameter(s) }
        // 55 comments exceed one page. The first load shows 50, and reaching the end has to fetch
        // the other 5.
        repeat(55) {
            QualeVioApi.endpoints.postComment(text("105"), text("Batch $it"), text("105"), text("Batch $it"), false, false, ArrayList())
                .toBlocking().first()
        }
        val screen = open(signedIn = true) { putExtra("contentId", "105") }
        waitUntil { screen.getComments().size == 50 }
        // A scroll far beyond the list's height reaches the end in one call.
        screen.recyclerView.scrollBy(0, 1_000_000)
        waitUntil { screen.getComments().size == 55 }
    }
}
