/*
 * Opens the project screen the way the projects list would and checks its two tickets tabs. The
 * companion helpers are shared with the other ticket tests. project signs in and builds the
 * screen, and tickets waits for a tab's page. rows binds every list item into a fresh view, and
 * titles reads each row's title from it.
 */
package com.cyvotor.android.issue_tracking

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder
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
class ProjectDetailsActivityTest : AppTest() {
    @Test
    fun theTicketsTabListsAllTicketsNewestFirstAndMyTicketsOnlyMine() {
        val project = project("ann", "cookies1")
        val all = tickets(project, 0)
        waitUntil { all.recycleView.adapter?.itemCount == 2 }
        // Newest first, so "Metric units" comes before the older timer ticket.
        assertEquals(listOf("Metric units", "Timer stops when the screen locks"), titles(all.recycleView))
        assertEquals("feature", rows(all.recycleView)[0].findViewById<TextView>(R.id.issue_type_text).text.toString())

        // The second tab's page is created only once it is switched to.
        project.viewPager.currentItem = 1
        val mine = tickets(project, 1)
        waitUntil { mine.recycleView.adapter?.itemCount == 1 }
        assertEquals(listOf("Metric units"), titles(mine.recycleView))
    }

    companion object {
        /** Signs the member in and opens the test project as its row in the projects list does. */
        fun project(name: String, password: String): ProjectDetailsActivity {
            val login = signIn(name, password, "Home Cooks")
            // Waits until the login has started its next screen.
            waitUntil { shadowOf(login).peekNextStartedActivity() != null } // the login has gone through
            // Drains every queued start, since the project screen is built directly below and
            // these starts are not used.
            while (shadowOf(login).nextStartedActivity != null) Unit
            // single() throws unless the backend returns exactly one project.
            val model = QualeVioApi.endpoints.getProjects().toBlocking().first().data!!.issueTrackingProjectInfos!!.single()
            val intent = Intent(FCApp.application, ProjectDetailsActivity::class.java)
                .putExtra("projectId", model.projectId).putExtra("project", GsonBuilder().create().toJson(model))
            return Robolectric.buildActivity(ProjectDetailsActivity::class.java, intent).setup().get()
        }

        /** The tickets page of the tab at [position]. */
        fun tickets(project: ProjectDetailsActivity, position: Int): IssuesFragment {
            lateinit var page: IssuesFragment
            // The pager's fragments carry the tag "f" followed by the item id, which by default is
            // the position.
            waitUntil { project.supportFragmentManager.findFragmentByTag("f$position")?.also { page = it as IssuesFragment } != null }
            return page
        }

        /** The list's rows, bound as the list binds them. */
        @Suppress("UNCHECKED_CAST")
        fun rows(list: RecyclerView): List<View> {
            val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Creates and binds a fresh holder for each adapter item, so every item is returned
            // even if the list has not laid it out. Clicks still work because they reach the
            // listeners set while binding.
            return (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) }.itemView }
        }

        fun titles(list: RecyclerView): List<String> = rows(list).map { it.findViewById<TextView>(R.id.title_text).text.toString() }
    }
}
