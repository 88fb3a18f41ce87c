/*
 * Opens member forum 44 as the home feed does and checks its title, featured posts and post list.
 * It also checks opening a post or its comment thread, backing out of a new post, paging on scroll
 * and re-sorting from the menu. The list is given a size by hand before holders are read, so its
 * rows exist. Posts and comments made by the test go straight to the server through
 * QualeVioApi.endpoints before the screen reads them.
 */
package com.cyvotor.android.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import com.cyvotor.android.activity.adapter.MemberForumActivitiesAdapter
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.comments.OldCommentsActivity
import com.cyvotor.android.helper.RequestBodyHelper
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** A member forum as the home feed opens it: its posts, featured posts and paging. */
@RunWith(RobolectricTestRunner::class)
class MemberForumActivityTest : AppTest() {

    /**
     * signedIn lets a test sign in first, post to the forum and only then open it.
     */
    private fun open(signedIn: Boolean = false): MemberForumActivity {
        if (!signedIn) signInAnn()
        val intent = Intent(RuntimeEnvironment.getApplication(), MemberForumActivity::class.java).putExtra("contentId", "44")
        val forum = Robolectric.buildActivity(MemberForumActivity::class.java, intent).setup().get()
        waitUntil { forum.mainLayout.visibility == View.VISIBLE }
        return forum
    }

    /** The card of post 104, laid out as the list shows it. */
    private fun focacciaCard(forum: MemberForumActivity): MemberForumActivitiesAdapter.ActivityViewHolder {
        // measure(0, 0) passes unspecified specs, and layout then gives the list a 1000 × 5000
        // area, so it creates holders for its rows. Position 1 is the second post, the focaccia
        // one.
        forum.recyclerView.measure(0, 0)
        forum.recyclerView.layout(0, 0, 1000, 5000)
        return forum.recyclerView.findViewHolderForAdapterPosition(1) as MemberForumActivitiesAdapter.ActivityViewHolder
    }

    @Test
    fun theForumShowsItsPostsAndFeaturedPostsAndOpensAPost() {
        val forum = open()
        assertEquals("Recipe swap", forum.titleTextView.text.toString())
        assertEquals(1, forum.userContentPager.adapter!!.count)
        // The forum's two posts, in the order the list shows them.
        assertEquals(listOf("Quick pickles", "My grandmother's focaccia"), forum.mAdapter.getContent().map { it.title })
        focacciaCard(forum).titleTextView.performClick()
        val post = next(forum, ActivityDetailActivity::class.java)
        assertEquals("104", post.intent.getStringExtra("contentId"))
        // The default here is true, so false proves the screen opened the post as a member's post.
        assertEquals(false, post.intent.getBooleanExtra("isModContent", true))
    }

    @Test
    fun backingOutOfANewPostLeavesTheForumOpen() {
        val forum = open()
        forum.addPostButton.performClick()
        // Cancelling the new-post screen's result must leave the forum open.
        val newPost = shadowOf(forum).nextStartedActivityForResult.intent
        shadowOf(forum).receiveResult(newPost, Activity.RESULT_CANCELED, null)
        assertFalse(forum.isFinishing)
    }

    @Test
    fun aPostsCommentCountOpensItsThread() {
        val forum = open()
        focacciaCard(forum).commentsTextView.performClick()
        val thread = next(forum, OldCommentsActivity::class.java)
        waitUntil { thread.comments.map { it.message } == listOf("Making this on Sunday.") }
        // a newer comment, with no likes, goes below the liked one once the thread is sorted by likes
        val text = { s: String -> RequestBodyHelper.constructResponseBodyParameter(s) }
        // The comment is sent straight to the server while the thread is open; re-sorting then
        // loads it.
        QualeVioApi.endpoints.postComment(text("104"), text("Can't wait."), text("104"), text("Can't wait."), false, false, ArrayList()).toBlocking().first()
        thread.onOptionsItemSelected(RoboMenuItem(R.id.itemLikes))
        waitUntil { thread.comments.map { it.message } == listOf("Making this on Sunday.", "Can't wait.") }
    }

    @Test
    fun scrollingToTheBottomLoadsMorePostsAndSortingStartsOver() {
        signInAnn()
        val text = { s: String -> RequestBodyHelper.constructResponseBodyParameter(s) }
        // Ten new soups plus the two posts make 12. The first page holds 10, and scrolling to the
        // bottom loads the other 2.
        repeat(10) {
            QualeVioApi.endpoints.postUserContent(text("44"), text("Soup $it"), text("A warming soup."), text("na"), text("0"), ArrayList())
                .toBlocking().first()
        }
        val forum = open(signedIn = true)
        assertEquals(10, forum.mAdapter.itemCount)
        forum.nestedScrollView.scrollTo(0, 1_000_000)
        waitUntil { forum.mAdapter.itemCount == 12 }

        // A new sort starts again from the first page of 10.
        forum.onOptionsItemSelected(RoboMenuItem(R.id.itemDatePosted))
        waitUntil { forum.mainLayout.visibility == View.VISIBLE && forum.mAdapter.itemCount == 10 }
        forum.onOptionsItemSelected(RoboMenuItem(R.id.itemTitle))
        // By title, "My grandmother's focaccia" comes first: M sorts before Q and S.
        waitUntil { forum.mainLayout.visibility == View.VISIBLE && forum.mAdapter.getContent().firstOrNull()?.title == "My grandmother's focaccia" }
    }
}
