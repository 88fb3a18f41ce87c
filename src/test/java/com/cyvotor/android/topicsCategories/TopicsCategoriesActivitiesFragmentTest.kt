/*
 * Opens HomeActivity with a categoryId or topicId extra and checks the
 * TopicsCategoriesActivitiesFragment that it places in fragmentContainer. The open helper waits
 * for sign-in to queue Home, builds Home with the extra, then waits until the fragment's view
 * exists and its progress bar is gone. Tests then read mAdapter.mContent to check ordering, paging
 * and the empty-category message.
 */
package com.cyvotor.android.topicsCategories

import android.content.Intent
import android.view.View
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopicsCategoriesActivitiesFragmentTest : AppTest() {
    /** Home as a link to the topic or category opens it, with the list it shows once loaded. */
    private fun open(login: android.app.Activity, extra: String, id: String): TopicsCategoriesActivitiesFragment {
        // Home is built only after the login screen has queued its next activity, so the sign-in
        // has completed first.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null } // signed in: Home is on its way
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(login, HomeActivity::class.java).putExtra(extra, id)).setup().get()
        waitUntil { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is TopicsCategoriesActivitiesFragment }
        val fragment = home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as TopicsCategoriesActivitiesFragment
        // A GONE progress bar marks the first load as done; the view is checked first so
        // progressBar is read only once the view exists.
        waitUntil { fragment.view != null && fragment.progressBar.visibility == View.GONE }
        return fragment
    }

    @Test
    fun aCategoryListsItsActivitiesAndATopicItsActivityModulesPageByPage() {
        val login = signIn("ann", "cookies1", "Home Cooks")
        val recipes = open(login, "categoryId", "31").mAdapter!!.mContent.map { it.contents[0].title }
        // newest first
        assertEquals(listOf("Quick pickles", "My grandmother's focaccia", "Three tomato sauces", "Bake a sourdough loaf"),
            recipes.filter { it in listOf("Quick pickles", "My grandmother's focaccia", "Three tomato sauces", "Bake a sourdough loaf") })
        val topic = open(login, "topicId", "22")
        // Topic 22's first page holds exactly ten modules, in this id order.
        assertEquals(listOf(42, 43, 49, 50, 51, 52, 53, 54, 55, 56), topic.mAdapter!!.mContent.map { it.id }) // a page of ten
        // the next page once the list is scrolled to its end
        waitUntil { topic.recyclerView.findViewHolderForAdapterPosition(1) != null } // the first page is shown
        // Scrolling by a million pixels only needs to exceed the list's height, bringing its end
        // into view so the next page is requested.
        topic.recyclerView.scrollBy(0, 1_000_000)
        waitUntil { topic.mAdapter!!.mContent.size > 10 }
        // Everything after the first ten items comes from the second page, which here holds only
        // module 57.
        assertEquals(listOf(57), topic.mAdapter!!.mContent.drop(10).map { it.id })
    }

    @Test
    fun aCategoryWithoutActivitiesSaysSo() {
        val fragment = open(signIn("ann", "cookies1", "Home Cooks"), "categoryId", "32")
        // Category 32 has no activities, so the empty-list text is visible once loading ends.
        assertEquals(View.VISIBLE, fragment.noActivitiesText.visibility)
    }
}
