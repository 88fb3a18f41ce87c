/*
 * Drives the comment thread screen under Robolectric as a comment notification reaches it, and
 * checks what it shows and where its controls lead. Both tests start from fromNotification, which
 * signs in, lets the navigation helper build the launch intent from a Home instance and starts the
 * thread screen with that intent. A posted reply is then verified by reading the activity's
 * comments back from the API.
 */
package com.cyvotor.android.comments

import android.view.View
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.helper.ActivitiesHelper
import com.cyvotor.android.home.HomeActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The thread screen as a comment notification (or My activities) opens it: one comment under its parent. */
@RunWith(RobolectricTestRunner::class)
class OldCommentsActivityTest : AppTest() {

    /** Opens comment 503 (a reply to 501 on activity 101) as the notifications list does. */
    private fun fromNotification(): OldCommentsActivity {
        signInAnn()
        // Home is only built, never created, so its own startup launches nothing and the next
        // started intent is the one the helper sends.
        val home = Robolectric.buildActivity(HomeActivity::class.java).get()
        ActivitiesHelper.navigateToContentComments(home, 501, 503, 101)
        val screen = Robolectric.buildActivity(OldCommentsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // One top-level entry is expected: the parent, with the notified comment nested beneath
        // it.
        waitUntil { screen.comments.size == 1 }
        return screen
    }

    @Test
    fun aCommentFromANotificationOpensUnderItsParentAndLeadsToTheActivity() {
        val screen = fromNotification()
        assertEquals(501, screen.comments[0].id)
        assertEquals(listOf(503), screen.comments[0].subComments.map { it.id })
        assertEquals(View.GONE, screen.postLayout.visibility)
        assertEquals(View.VISIBLE, screen.viewActivityLayout.visibility)
        screen.viewActivityLayout.performClick()
        assertEquals("101", next(screen, ActivityDetailActivity::class.java).intent.getStringExtra("contentId"))
    }

    @Test
    fun replyingToTheNotifiedCommentOpensThePostingBar() {
        val screen = fromNotification()
        // RecyclerView binds no view holders until it is measured and laid out, so without these
        // two calls the first row could not be found.
        screen.recyclerView.measure(0, 0)
        screen.recyclerView.layout(0, 0, 1000, 5000)
        (screen.recyclerView.findViewHolderForAdapterPosition(0) as CommentsAdapter.ViewHolder).replyTextView.performClick()
        waitUntil { screen.postLayout.visibility == View.VISIBLE }
        screen.editTextMessage.setText("@ann Thanks, I will try rye.")
        screen.sendImageView.performClick()
        waitUntil { screen.comments[0].subComments.size == 2 }
        // Reads back up to 50 comments of activity 101; the new message must carry the parent,
        // 501, as its parentId.
        assertEquals(501, QualeVioApi.endpoints.getContentComments("101", 0, 50).toBlocking().first().data!!.comments!!
            .first { it.message == "@ann Thanks, I will try rye." }.parentId)
    }
}
