/*
 * Opens a project's ticket in its details screen and checks what the details show, how votes and
 * comments change, photo attachments and which tickets offer editing. The companion's open is the
 * entry point, giving both the project screen and the details screen so a test can go back through
 * the project screen. comments reads each comment row's text by binding fresh rows, and options
 * drives the comment options dialog. takePhoto walks through the attach dialog and the camera
 * round trip, and PostIssueActivityTest reuses it as well as open.
 */
package com.cyvotor.android.issue_tracking

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.cyvotor.android.FCApp
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.project
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.rows
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.tickets
import com.cyvotor.android.issue_tracking.ProjectDetailsActivityTest.Companion.titles
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IssueDetailsActivityTest : AppTest() {
    @Test
    fun aTicketShowsItsDetailsAndCommentsAndTakesAVote() {
        // Only the details screen is needed here, so the project screen in the pair is dropped.
        val issue = open("Timer stops when the screen locks").second
        assertEquals("The kitchen timer pauses as soon as my phone locks.", issue.contentTextView.text.toString())
        assertEquals("bug", issue.issueTypeText.text.toString())
        assertEquals("New", issue.statusText.text.toString())
        assertEquals("bob", issue.authorText.text.toString())
        assertEquals("High", issue.priorityText.text.toString())
        assertEquals("1", issue.voteUpText.text.toString())
        // Comments load after the details, so they are polled rather than read once.
        waitUntil { comments(issue) == listOf("Same here on my phone.") }

        // Voting down from the up vote moves it, so the up count drops from 1 to 0 while the down
        // count rises to 1.
        issue.voteDownView.performClick()
        waitUntil { issue.voteDownText.text.toString() == "1" }
        assertEquals("0", issue.voteUpText.text.toString())
    }

    @Test
    fun aCommentIsPostedAndTheMembersOwnCommentCanBeEditedAndDeleted() {
        val issue = open("Timer stops when the screen locks").second
        // Waits for the existing comment first, so the list compared after posting cannot be the
        // one still loading.
        waitUntil { comments(issue).size == 1 }
        issue.editTextMessage.setText("Mine too, since the last update.")
        issue.postButton.performClick()
        // The new comment comes first, which shows comments are listed newest first.
        waitUntil { comments(issue) == listOf("Mine too, since the last update.", "Same here on my phone.") }

        // Row 1 is now the older comment, "Same here on my phone.", and option 0 is Edit.
        options(issue, 1, 0)
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        // Walks the dialog's view tree breadth first. Each step yields the children of the
        // previous level, and ifEmpty(null) ends the sequence once a level has no children. The
        // first EditText found gets the new text.
        generateSequence(listOf(edit.window!!.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<EditText>().first().setText("Same here, on two phones.")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { comments(issue).contains("Same here, on two phones.") }

        // After the edit, row 0 is "Mine too, since the last update." and option 1 deletes it,
        // leaving only the edited comment.
        options(issue, 0, 1)
        waitUntil { comments(issue) == listOf("Same here, on two phones.") }
    }

    @Test
    fun aCommentCarriesAPhoto() {
        val issue = open("Timer stops when the screen locks").second
        waitUntil { comments(issue).size == 1 }
        // The attach dialog is opened from the add-media icon, and a camera photo is answered as
        // the result.
        takePhoto(issue) { issue.addMediaImageView.performClick() }
        waitUntil { issue.getAttachmentsPresenter().attachments.size == 1 }
        issue.editTextMessage.setText("This is what I see.")
        issue.postButton.performClick()
        waitUntil { comments(issue).size == 2 }
        val list = issue.mCommentsRecyclerView
        // Row 0 is the new comment, and its nested list becomes visible once it shows the attached
        // photo.
        waitUntil { rows(list)[0].findViewById<View>(R.id.list).visibility == View.VISIBLE }
    }

    @Test
    fun onlyTheMembersOwnTicketOffersEditAndDelete() {
        // "Metric units" is the signed-in member's ticket, and the other ticket's author is bob.
        val (project, own) = open("Metric units")
        // Both items exist and are visible on the member's own ticket.
        waitUntil { editItems(own) == listOf(true, true) }

        val list = tickets(project, 0).recycleView
        // Goes back through the same project screen to open the other member's ticket.
        rows(list)[titles(list).indexOf("Timer stops when the screen locks")].performClick()
        val other = next(project, IssueDetailsActivity::class.java)
        waitUntil { other.authorText.text.toString() == "bob" && other.toolbar!!.menu.size() > 0 } // its details, and its toolbar's menu built
        // On someone else's ticket both items are found in the menu but hidden, so the list is two
        // falses rather than nulls.
        assertEquals(listOf(false, false), editItems(other))
    }

    @Test
    fun theMembersOwnTicketCanBeDeleted() {
        val (project, issue) = open("Metric units")
        // Deleting finishes the details screen with RESULT_OK.
        shadowOf(issue).clickMenuItem(R.id.item_delete)
        waitUntil { issue.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(issue).resultCode)
        // Robolectric does not pass the result back on its own. receiveResult finds the request by
        // the intent the project screen started, which is the details screen's own intent, and the
        // project screen then reloads its tickets.
        shadowOf(project).receiveResult(issue.intent, Activity.RESULT_OK, null)
        waitUntil { titles(tickets(project, 0).recycleView) == listOf("Timer stops when the screen locks") }
    }

    companion object {
        /** Opens the project and, from its tickets tab, the ticket titled [title]. */
        fun open(title: String): Pair<ProjectDetailsActivity, IssueDetailsActivity> {
            val project = project("ann", "cookies1")
            val all = tickets(project, 0)
            // Tickets arrive asynchronously, and two is the number the project holds before any
            // test adds or deletes one.
            waitUntil { all.recycleView.adapter?.itemCount == 2 }
            rows(all.recycleView)[titles(all.recycleView).indexOf(title)].performClick()
            val issue = next(project, IssueDetailsActivity::class.java)
            waitUntil { issue.titleTextView.text.toString() == title }
            return project to issue
        }

        /** Whether the toolbar shows the Edit and the Delete item. */
        private fun editItems(issue: IssueDetailsActivity): List<Boolean?> =
            listOf(R.id.item_edit, R.id.item_delete).map { issue.toolbar!!.menu.findItem(it)?.isVisible }

        /**
         * Binds fresh rows from the adapter, so every comment is read, including ones scrolled off
         * screen, in adapter order.
         */
        fun comments(issue: IssueDetailsActivity): List<String> =
            rows(issue.mCommentsRecyclerView).map { it.findViewById<TextView>(R.id.descriptionTextView).text.toString() }

        /** Taps the options of the comment at [row] and picks the option at [option] (0 edit, 1 delete). */
        private fun options(issue: IssueDetailsActivity, row: Int, option: Int) {
            // Tapping a row's options icon opens a dialog listing its options.
            rows(issue.mCommentsRecyclerView)[row].findViewById<View>(R.id.options_icon).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // performItemClick needs the item's view, so one is built from the dialog's own
            // adapter for that position.
            list.performItemClick(list.adapter.getView(option, null, list), option, option.toLong())
        }

        /** Picks "Take a photo" in the attach dialog that [open] shows, and answers as the camera does. */
        fun takePhoto(activity: Activity, open: () -> Unit) {
            // Granting these first keeps the flow from stopping at a permission request before the
            // camera starts.
            shadowOf(FCApp.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // A new app process starts with an empty path cache; Robolectric keeps FileProvider's
            // across tests, with the roots of the first test's data folder.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
            open()
            // The dialog shown by open offers "Take a photo", and picking it starts the camera for
            // a result.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.textTakePhoto).performClick()
            lateinit var camera: Intent
            // The camera start may come after a delay. Peeking keeps the intent queued while its
            // copy is kept for receiveResult.
            waitUntil { shadowOf(activity).peekNextStartedActivityForResult()?.also { camera = it.intent } != null }
            // Takes the camera start off the queue so that later reads of started activities do
            // not see it.
            shadowOf(activity).nextStartedActivityForResult
            // The newest file in the EasyImage cache folder is taken as the one the camera was
            // asked to fill. A 16 by 16 JPEG is written into it, because the camera's result is
            // read from that file and not from the result intent.
            File(activity.cacheDir, "EasyImage").listFiles()!!.maxByOrNull { it.lastModified() }!!.outputStream().use {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // Answers the camera request with RESULT_OK and an empty intent, since the photo is
            // already in the file.
            shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        }
    }
}
