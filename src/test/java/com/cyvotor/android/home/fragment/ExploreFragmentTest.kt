/*
 * Drives the signed-in home feed through the explore page and checks what its activities list
 * shows and where its cards lead. openFeed must run first in each test, because it sets the home
 * and list fields that card and every assertion read. card turns an activity id into a bound,
 * on-screen view holder so that its views can be clicked. The first extension finds a nested view
 * by type inside a poll card. Each wait polls until the asynchronous load or layout it names has
 * happened.
 */
package com.cyvotor.android.home.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.MemberForumActivity
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.home.adapter.ActivitiesAdapter
import com.cyvotor.android.issue_tracking.ProjectDetailsActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.multiprompt.MultiPromptActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExploreFragmentTest : AppTest() {
    /**
     * Set by openFeed; reading either before openFeed has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var home: HomeActivity
    private lateinit var list: RecyclerView

    /**
     * Waits twice. First it waits until the explore fragment's pager has built a page, because the
     * list lives inside page 0. Then it waits until the adapter holds more than one row, which
     * means activities have arrived beyond the single row ahead of them.
     */
    private fun openFeed() {
        home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        waitUntil { home.supportFragmentManager.fragments.any { it is ExploreFragment && it.viewPager.childCount > 0 } }
        val explore = home.supportFragmentManager.fragments.first { it is ExploreFragment } as ExploreFragment
        list = explore.viewPager.getChildAt(0).findViewById(R.id.list)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
    }

    /** The card of the activity [moduleId], scrolled into sight. */
    private fun card(moduleId: Int): RecyclerView.ViewHolder {
        // Adapter positions run one ahead of mContent, so activity 41 at index 0 sits at position
        // 1. An unknown id gives indexOfFirst -1, which becomes position 0, the row ahead of the
        // activities.
        val position = (list.adapter as ActivitiesAdapter).mContent.indexOfFirst { it.id == moduleId } + 1
        list.scrollToPosition(position)
        // The holder exists only once the list has laid out the scrolled-to position, so a lookup
        // made straight after scrollToPosition can return null.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!
    }

    /**
     * Searches depth first in child order, descending into a child group before its next sibling,
     * and returns the first view of the given type. firstNotNullOf throws NoSuchElementException
     * when nothing in the tree matches.
     */
    private fun <T : View> ViewGroup.first(type: Class<T>): T = (0 until childCount).map { getChildAt(it) }
        .firstNotNullOf { if (type.isInstance(it)) type.cast(it) else (it as? ViewGroup)?.let { g -> g.first(type) } }

    @Test
    fun theFeedShowsTheFeaturedCarouselAndItsCardsOpenTheirScreens() {
        openFeed()
        val adapter = list.adapter as ActivitiesAdapter
        assertEquals(listOf("My grandmother's focaccia", "Bake a sourdough loaf"), adapter.featuredContent.map { it.title })
        // The first page holds ten activities, and the ids need not be consecutive.
        assertEquals(listOf(41, 42, 43, 44, 45, 46, 47, 49, 50, 51), adapter.mContent.map { it.id }) // a page of ten

        // Each pair maps an activity id to the screen its card should start. nextStartedActivity
        // removes the intent it returns, so each pass checks only the start caused by its own
        // click.
        for ((module, screen) in listOf(41 to ActivityDetailActivity::class.java, 43 to MultiPromptActivity::class.java,
                44 to MemberForumActivity::class.java, 47 to ProjectDetailsActivity::class.java)) {
            (card(module) as ActivitiesAdapter.ActivityViewHolder).view.performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun scrollingToTheEndOfTheFeedLoadsItsNextPage() {
        openFeed()
        val adapter = list.adapter as ActivitiesAdapter
        // Each poll scrolls the list a huge distance so that it reaches the bottom, and polling
        // goes on until the second page has been appended past the first ten.
        waitUntil { list.scrollBy(0, 1_000_000); adapter.mContent.size > 10 }
        // The six activities after the first ten are the second page.
        assertEquals(listOf(52, 53, 54, 55, 56, 57), adapter.mContent.drop(10).map { it.id })
    }

    @Test
    fun aSingleChoicePollIsAnsweredAndShowsItsPieChart() {
        openFeed()
        val poll = card(45) as ActivitiesAdapter.QuickPollViewHolder
        assertEquals("How often do you bake bread?", poll.quickPollQuestion.text.toString())
        // Submitting with nothing chosen leaves the button showing, so the poll is still
        // unanswered.
        poll.button.performClick()
        assertEquals(View.VISIBLE, poll.button.visibility)

        (poll.radioGroup.getChildAt(1) as ViewGroup).first(RadioButton::class.java).performClick()
        poll.button.performClick()
        // The card is looked up again on every poll because the list may rebind this position to a
        // new holder after the vote.
        waitUntil { (card(45) as ActivitiesAdapter.QuickPollViewHolder).pieHighChart!!.visibility == View.VISIBLE }
    }

    @Test
    fun aMultipleChoicePollAsksForTheTextOfAnOpenAnswerThenShowsItsBarChart() {
        openFeed()
        val poll = card(46) as ActivitiesAdapter.QuickPollViewHolder
        // Waits until the poll's nested option list has laid out its third row, which holds the
        // open answer with its own text field.
        waitUntil { poll.list.findViewHolderForAdapterPosition(2) != null }
        poll.list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.checkBox).performClick()
        val other = poll.list.findViewHolderForAdapterPosition(2)!!.itemView
        other.findViewById<CheckBox>(R.id.checkBox).performClick()
        poll.button.performClick()
        // The open answer at row 2 was checked with no text, so submitting is refused with the
        // required-fields toast.
        assertEquals(home.getString(R.string.please_complete_all_required_fields), ShadowToast.getTextOfLatestToast())
        // takeIf gives null unless the bar chart is visible, so this asserts that no chart
        // appeared after the refused answer.
        assertNull((card(46) as ActivitiesAdapter.QuickPollViewHolder).barHighChart!!.takeIf { it.visibility == View.VISIBLE })

        // Once the open answer has text, the same submit goes through and the bar chart shows.
        other.findViewById<EditText>(R.id.editText).setText("Sumac")
        poll.button.performClick()
        waitUntil { (card(46) as ActivitiesAdapter.QuickPollViewHolder).barHighChart!!.visibility == View.VISIBLE }
    }
}
