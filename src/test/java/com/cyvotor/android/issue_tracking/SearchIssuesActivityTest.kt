/*
 * Searches a project's tickets from its search screen and checks matching and the My Tickets
 * filter. Each search runs on the keyboard's search action, not while typing.
 */
package com.cyvotor.android.issue_tracking

import android.view.View
import android.view.inputmethod.EditorInfo
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.project
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.titles
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchIssuesActivityTest : AppTest() {
    @Test
    fun searchingFindsTheMatchingTicketsAndMyTicketsNarrowsThem() {
        val project = project("ann", "cookies1")
        project.findViewById<View>(R.id.searchButton).performClick()
        val search = next(project, SearchIssuesActivity::class.java)
        // "the" appears only in "Timer stops when the screen locks", so one ticket matches.
        search.searchEditText.setText("the")
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { search.list.adapter?.itemCount == 1 }
        assertEquals(listOf("Timer stops when the screen locks"), titles(search.list))

        // "s" matches both titles, but with the switch on only the member's own ticket, "Metric
        // units", remains.
        search.myTicketsSwitch.isChecked = true
        search.searchEditText.setText("s")
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { titles(search.list) == listOf("Metric units") }
    }
}
