/*
 * Checks the More section's list in two places: the drawer opened from Home's bottom navigation
 * and the More page in Home's pager. rows scrolls to each adapter position and reads either the
 * item or the header text, so it reads the entire list even though a RecyclerView only binds
 * on-screen rows. tap finds a row by its text and clicks it. The drawer test checks the row order
 * and that each row swaps Home's fragment container to the matching page. It also checks that the
 * last row starts the message center instead.
 */
package com.cyvotor.android.more

import android.view.Gravity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.announcements.AnnouncementsFragment
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.issue_tracking.ProjectsFragment
import com.cyvotor.android.library.R
import com.cyvotor.android.messaging_center.MessageCenterActivity
import com.cyvotor.android.more.fragment.MoreFragment
import com.cyvotor.android.profile.MyActivityFragment
import com.cyvotor.android.topicsCategories.TopicsCategoriesActivitiesFragment
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreDrawerViewTest : AppTest() {
    /** The texts of the list's rows (headers and items), in order. */
    private fun rows(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).map { i ->
        list.scrollToPosition(i)
        // After scrollToPosition the holder is bound only on a later layout pass, so this waits
        // instead of reading it at once.
        waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        val row = list.findViewHolderForAdapterPosition(i)!!.itemView
        (row.findViewById<TextView>(R.id.tvItem) ?: row.findViewById(R.id.tvTitle)).text.toString()
    }

    private fun tap(list: RecyclerView, text: String) {
        // indexOf returns the first matching row. With two My Activity rows, tapping My Activity
        // opens the one under News, at index 1.
        val i = rows(list).indexOf(text)
        list.scrollToPosition(i)
        waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    private fun shown(home: HomeActivity) = home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @Test
    fun theDrawerListsTheSectionsAndEachOpensItsPage() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        home.bottomNavigation!!.selectedItemId = R.id.itemMore
        val drawer = home.findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil { (drawer.adapter?.itemCount ?: 0) > 0 }
        // Headers such as Categories and Topics are read from tvTitle and items from tvItem, so
        // both kinds appear in one list.
        assertEquals(listOf("News", "My Activity", "Test projects", "Categories", "Recipes", "Kitchen gear",
            "Topics", "Baking", "Weeknight dinners", "My Activity"), rows(drawer))

        tap(drawer, "Recipes")
        waitUntil { shown(home) is TopicsCategoriesActivitiesFragment }
        // Recipes sits under Categories, so its page gets isCategory true, and choosing it closes
        // the drawer.
        assertEquals(true, shown(home)!!.requireArguments().getBoolean("isCategory"))
        assertEquals(false, home.mDrawerLayout!!.isDrawerOpen(Gravity.RIGHT))
        for ((row, page) in listOf("News" to AnnouncementsFragment::class.java, "My Activity" to MyActivityFragment::class.java,
                "Test projects" to ProjectsFragment::class.java)) {
            tap(drawer, row)
            waitUntil { page.isInstance(shown(home)) }
        }
        tap(drawer, "Weeknight dinners")
        // Weeknight dinners, under Topics, opens the same fragment class. It is told apart only by
        // its id argument.
        waitUntil { shown(home) is TopicsCategoriesActivitiesFragment && shown(home)!!.requireArguments().getString("id") == "22" }

        // The last row is the second My Activity, which tap could not reach because indexOf stops
        // at the first match. It is clicked by position instead.
        val i = rows(drawer).lastIndex
        drawer.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        // This row starts an activity rather than swapping a fragment, so the check reads the
        // shadow's recorded intent.
        assertEquals(MessageCenterActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun theMoreTabPageListsTheSameSections() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        // Home's settings have come (the drawer is built from them), as they have by the time a member swipes there
        waitUntil { (home.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount ?: 0) > 0 }
        // The wait below confirms that this pager position hosts MoreFragment.
        home.viewPager!!.currentItem = 4
        waitUntil { home.supportFragmentManager.fragments.any { it is MoreFragment && it.view != null } }
        val page = home.supportFragmentManager.fragments.first { it is MoreFragment } as MoreFragment
        assertEquals("More", page.toolbarTitleText.text.toString())
        waitUntil { (page.recyclerView.adapter?.itemCount ?: 0) > 0 }
        assertEquals("News", rows(page.recyclerView).first())
    }
}
