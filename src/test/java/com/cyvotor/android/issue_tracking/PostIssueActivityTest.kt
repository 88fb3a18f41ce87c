/*
 * Fills in, submits and edits tickets through the ticket form. form waits for the form started
 * from a given screen to have loaded its types and priorities. stored reads a ticket back from the
 * backend through the API to check what was saved. message reads the text of the latest dialog to
 * check why a submit was refused. Each finished form's RESULT_OK is passed back by hand to the
 * screen that started it, so that screen refreshes.
 */
package com.cyvotor.android.issue_tracking

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Issue
import com.cyvotor.android.issue_tracking.IssueDetailsActivityTest.Companion.open
import com.cyvotor.android.issue_tracking.IssueDetailsActivityTest.Companion.takePhoto
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.project
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.rows
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.tickets
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.titles
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PostIssueActivityTest : AppTest() {
    @Test
    fun aNewTicketWithTypePriorityUrlAndPhotoJoinsTheProjectAndKeepsItsUrlWhenEdited() {
        val project = project("ann", "cookies1")
        project.addIssueButton.performClick()
        val post = form(project)
        // The priority label ends in "*", which marks it as a required field.
        assertEquals(post.getString(R.string.submit_issue_priority_score) + "*", post.priorityScoreLabel.text.toString())
        post.titleEditText.setText("Oven timer sound is too quiet")
        post.descriptionEditText.setText("I can't hear it from the living room.")
        // Index 2 is the last of the three entries that form waits for in each spinner.
        post.issueTypesSpinner.setSelection(2)
        post.prioritySpinner.setSelection(2)
        // A URL without a scheme is accepted, and the last check shows it is stored exactly as
        // typed.
        post.issueUrlEditText.setText("example.com/timer")
        takePhoto(post) { post.addAttachmentsView.performClick() }
        waitUntil { post.getAttachmentPresenter().attachments.size == 1 }
        // The toolbar's right-hand text submits the form.
        post.findViewById<View>(R.id.toolbarRightText).performClick()
        waitUntil { post.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(post).resultCode)

        // Passing the form's result back makes the project screen reload its tickets.
        shadowOf(project).receiveResult(post.intent, Activity.RESULT_OK, null)
        // Tickets are listed newest first, so the new ticket becomes the first title.
        waitUntil { titles(tickets(project, 0).recycleView).firstOrNull() == "Oven timer sound is too quiet" }

        rows(tickets(project, 0).recycleView)[0].performClick()
        val issue = next(project, IssueDetailsActivity::class.java)
        waitUntil { issue.titleTextView.text.toString() == "Oven timer sound is too quiet" }
        shadowOf(issue).clickMenuItem(R.id.item_edit)
        val edit = form(issue)
        edit.descriptionEditText.setText("I can't hear it from the garden either.")
        edit.findViewById<View>(R.id.toolbarRightText).performClick()
        waitUntil { edit.isFinishing }
        // Only the description was changed in the edit, and the URL read back from the backend is
        // still the one typed at creation.
        assertEquals("example.com/timer", stored(issue).url)
    }

    @Test
    fun aTicketNeedsItsRequiredFieldsAndAValidUrl() {
        val project = project("ann", "cookies1")
        project.addIssueButton.performClick()
        val post = form(project)
        post.titleEditText.setText("Crash")
        post.findViewById<View>(R.id.toolbarRightText).performClick()
        // With only a title filled in, the submit is refused with a required-fields dialog.
        assertEquals(post.getString(R.string.please_complete_all_required_fields), message())

        post.descriptionEditText.setText("It closes.")
        post.issueUrlEditText.setText("not a link")
        post.findViewById<View>(R.id.toolbarRightText).performClick()
        // Once the required fields are filled in, text that is not a link is refused by the URL
        // check.
        assertEquals(post.getString(R.string.invalid_url), message())
        // A refused submit keeps the form open.
        assertFalse(post.isFinishing)
    }

    @Test
    fun theMembersTicketIsEditedFromItsDetails() {
        val issue = open("Metric units").second
        shadowOf(issue).clickMenuItem(R.id.item_edit)
        val edit = form(issue)
        // When an existing ticket is edited, its title cannot be changed, while its type and
        // priority start from the saved values.
        assertFalse(edit.titleEditText.isEnabled)
        assertEquals("feature", edit.issueTypesSpinner.selectedItem)
        assertEquals("Medium", edit.prioritySpinner.selectedItem)
        edit.descriptionEditText.setText("Please let me switch recipes to grams and millilitres.")
        edit.findViewById<View>(R.id.toolbarRightText).performClick()
        waitUntil { edit.isFinishing }
        // The priority read back from the backend is still Medium, since only the description
        // changed.
        assertEquals("Medium", stored(issue).priorityScore)

        // Passing the edit's result to the details screen makes it reload the ticket's content.
        shadowOf(issue).receiveResult(edit.intent, Activity.RESULT_OK, null)
        waitUntil { issue.contentTextView.text.toString() == "Please let me switch recipes to grams and millilitres." }
    }

    /** The ticket form [from] started, once its ticket types and priorities have come. */
    private fun form(from: Activity): PostIssueActivity {
        val post = next(from, PostIssueActivity::class.java)
        // Both spinners filling to three entries shows that types and priorities have both
        // arrived.
        waitUntil { post.issueTypesSpinner.adapter.count == 3 && post.prioritySpinner.adapter.count == 3 }
        return post
    }

    /** The ticket [issue] shows, as the backend stand-in holds it. */
    private fun stored(issue: IssueDetailsActivity): Issue =
        QualeVioApi.endpoints.getIssueDetails(issue.intent.getIntExtra("issueId", 0)).toBlocking().first().data!!.issue!!

    /**
     * Throws if the latest dialog is not an AlertDialog or has no message view.
     */
    private fun message(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
}
