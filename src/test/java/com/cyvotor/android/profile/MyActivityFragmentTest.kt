/*
 * Opens MyActivitiesContainerActivity through the site's activities link and checks
 * MyActivityFragment's counter views and rows. Each row is bound by hand from the adapter and
 * clicked to see which screen it starts. The second test posts a forum reply through the API after
 * ann signs in but before the container is taken, then expects five items with the reply first.
 * openMyActivity's hook places that data change between sign-in and the fragment's load.
 */
package com.cyvotor.android.profile

import android.os.Looper
import android.view.View
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.comments.OldCommentsActivity
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.profile.adapter.MyActivitiesAdapter
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyActivityFragmentTest : AppTest() {

    @Test
    fun theActivityLinkShowsCountersAndRowsThatOpenWhatTheyName() {
        val (container, mine) = openMyActivity()
        val adapter = mine.recyclerView.adapter as MyActivitiesAdapter
        // The four items are ann's seeded activity; the counters are read only after they have
        // arrived.
        waitUntil { adapter.itemCount == 4 }
        // Advancing the main looper by two seconds runs delayed main-thread work, such as filling
        // the counters, before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, mine.statsLayout.visibility)
        // Total, content, survey, upload, comments and votes.
        assertEquals(listOf("4", "1", "1", "1", "1", "0"), listOf(mine.stat1LeftTextView, mine.stat2LeftTextView, mine.stat2RightTextView,
            mine.stat3LeftTextView, mine.stat3RightTextView, mine.stat4LeftTextView).map { it.text.toString() })

        // Creating and binding a holder for each position straight from the adapter gives
        // clickable rows whether or not the RecyclerView has laid them out.
        val rows = (0 until 4).map { adapter.createViewHolder(mine.recyclerView, 0).also { holder -> adapter.bindViewHolder(holder, it) } }
        assertEquals("My grandmother's focaccia", adapter.mContent[1].contentTitle)
        rows[0].itemView.performClick()
        // nextStartedActivity takes the recorded intent out of Robolectric's list, so each check
        // sees the intent the preceding click started.
        shadowOf(container).nextStartedActivity.let {
            assertEquals(ActivityDetailActivity::class.java.name, it.component!!.className)
            assertEquals("105", it.getStringExtra("contentId"))
        }
        rows[1].itemView.performClick()
        shadowOf(container).nextStartedActivity.let {
            assertEquals(OldCommentsActivity::class.java.name, it.component!!.className)
            // a top-level comment: no parent, so the thread takes a new comment, not a reply to comment 0
            assertEquals(listOf("506", "104", null), listOf(it.getStringExtra("commentId"), it.getStringExtra("contentId"), it.getStringExtra("parentCommentId")))
        }
        // The upload row opens the gallery from its image view, not from the row itself.
        rows[2].imageView.performClick()
        shadowOf(container).nextStartedActivity.let {
            assertEquals(GalleryActivity::class.java.name, it.component!!.className)
            assertEquals("101", it.getStringExtra("contentId"))
        }
    }

    @Test
    fun aReplyInAForumIsListedAndNamesThePost() {
        // Wraps each string as a request body for the reply call.
        val text = { s: String -> RequestBodyHelper.constructResponseBodyParameter(s) }
        val mine = openMyActivity {
            // Replies to comment 506 on content 104, the same ids the comment row in the first
            // test carries.
            QualeVioApi.endpoints.replyComment(text("104"), text("506"), text("With rosemary, too."), text("na"), text("0"), false, false, ArrayList())
                .toBlocking().first()
        }.second
        val adapter = mine.recyclerView.adapter as MyActivitiesAdapter
        // Five means the reply was added to the four seeded items.
        waitUntil { adapter.itemCount == 5 }
        // Binding position 0 checks that the reply is listed first.
        val reply = adapter.createViewHolder(mine.recyclerView, 0).also { adapter.bindViewHolder(it, 0) }
        assertTrue(reply.title.text.toString().endsWith("comment on My grandmother's focaccia"))
    }

    /** Signs ann in and follows the link to her activity, doing [first] once she is signed in. */
    private fun openMyActivity(first: () -> Unit = {}): Pair<MyActivitiesContainerActivity, MyActivityFragment> {
        // openLink signs ann in, opens the link and returns the Home activity that the link
        // started.
        val home = openLink("/member/v2/profile/activities", "activities")
        // The hook runs after sign-in and before the container is taken.
        first()
        val container = next(home, MyActivitiesContainerActivity::class.java)
        lateinit var mine: MyActivityFragment
        // Waits until the fragment is attached and has a view, and captures it in mine.
        waitUntil {
            container.supportFragmentManager.fragments.filterIsInstance<MyActivityFragment>().firstOrNull()
                ?.takeIf { it.view != null }?.also { mine = it } != null
        }
        return container to mine
    }
}
