/*
 * Signs in, opens "Test projects" from the More menu and checks the projects list and the project
 * screen its only row opens. The fragment is found among the home screen's fragments once
 * attached, and its rows are read by binding them fresh.
 */
package com.cyvotor.android.issue_tracking

import android.view.View
import android.widget.TextView
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.rows
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.moreItem
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectsFragmentTest : AppTest() {
    @Test
    fun theTestProjectsOfMoreLeadToAProjectsDetails() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        // moreItem is given a test that picks the More entry whose label reads "Test projects".
        moreItem(home) { it.findViewById<TextView>(R.id.tvItem)?.text?.toString() == "Test projects" }.performClick()
        lateinit var projects: ProjectsFragment
        // The projects fragment is attached after the click, so it is polled for among the home
        // screen's fragments.
        waitUntil { home.supportFragmentManager.fragments.filterIsInstance<ProjectsFragment>().firstOrNull()?.also { projects = it } != null }
        waitUntil { projects.recyclerView.adapter?.itemCount == 1 }
        val row = rows(projects.recyclerView).single()
        assertEquals("Recipe app beta", row.findViewById<TextView>(R.id.titleTextView).text.toString())
        // The project row's points text reads "Unlimited".
        assertEquals("Unlimited", row.findViewById<TextView>(R.id.pointsTextView).text.toString())

        row.performClick()
        val project = next(home, ProjectDetailsActivity::class.java)
        assertEquals("Recipe app beta", project.titleTextView.text.toString())
        // The description is shown as a block list, while the plain description text stays hidden.
        waitUntil { project.descriptionBlockList.visibility == View.VISIBLE }
        assertEquals(View.GONE, project.descriptionTextView.visibility)
        // The tab texts are read in tab order.
        assertEquals(listOf("All Tickets", "My Tickets"), (0 until project.tabLayout.tabCount).map { project.tabLayout.getTabAt(it)!!.text.toString() })
    }
}
