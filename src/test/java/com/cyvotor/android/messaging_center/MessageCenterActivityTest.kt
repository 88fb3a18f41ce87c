/*
 * Tests the message center, reached from Home's More list, and its composer against the test
 * backend. center signs a member in and opens the center, and rows returns the inflated message
 * rows, newest first. send types text, submits it, and waits until the composer either finishes or
 * shows an alert. The tests cover reading, reloading after expired sessions, new messages,
 * replies, blank text, the empty state and attachments.
 */
package com.cyvotor.android.messaging_center

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.webkit.WebView
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.moreItem
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessageCenterActivityTest : AppTest() {
    @Test
    fun theMemberReadsTheMessagesWithTheModeratorsNewestFirst() {
        val center = center("ann", "cookies1", "Home Cooks")
        // The list fills asynchronously, so each test waits for the two stored messages before
        // reading rows. Index 0 is the newest.
        waitUntil { rows(center).size == 2 }
        val newest = rows(center)[0]
        assertEquals("maria.mod", newest.findViewById<TextView>(R.id.username_textview).text.toString())
        assertEquals("Rewards", newest.findViewById<TextView>(R.id.subject_textview).text.toString())
        assertEquals("It was sent to your e-mail this morning.", newest.findViewById<TextView>(R.id.message_textview).text.toString())
        assertEquals("When will my gift card arrive?", rows(center)[1].findViewById<TextView>(R.id.message_textview).text.toString())
    }

    @Test
    fun afterTheSessionExpiresTheCenterLogsInAgainAndLoads() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        // Every session is expired before the center opens. The test passes only if the center
        // signs in again and still shows both messages.
        TestServer.backend!!.expireSessions()
        moreItem(home) { it.findViewById<View>(R.id.contact_layout)?.visibility == View.VISIBLE }.performClick()
        val center = next(home, MessageCenterActivity::class.java)
        waitUntil { rows(center).size == 2 }
    }

    @Test
    fun aNewMessageTakesASubjectFromTheServersListAndAppearsInTheCenter() {
        val center = center("ann", "cookies1", "Home Cooks")
        waitUntil { rows(center).size == 2 }
        center.findViewById<View>(R.id.new_message_button).performClick()
        val composer = next(center, MessageComposerActivity::class.java)
        val subjects = composer.findViewById<Spinner>(R.id.subject_spinner)
        // This community offers three subjects. Index 1 is the one the center later shows as
        // Technical problem on the new top row.
        waitUntil { subjects.adapter?.count == 3 }
        subjects.setSelection(1)
        send(composer, "The timer app crashes when I rotate the phone.")
        assertEquals(composer.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast())
        // isFinishing shows the composer closed after a successful send. The center's list then
        // refreshes with the new message first.
        assertTrue(composer.isFinishing)

        waitUntil { rows(center).firstOrNull()?.findViewById<TextView>(R.id.subject_textview)?.text?.toString() == "Technical problem" }
        assertEquals("The timer app crashes when I rotate the phone.", rows(center)[0].findViewById<TextView>(R.id.message_textview).text.toString())
    }

    @Test
    fun aReplyKeepsTheSubjectOfTheConversation() {
        val center = center("ann", "cookies1", "Home Cooks")
        waitUntil { rows(center).size == 2 }
        center.findViewById<View>(R.id.reply_message_button).performClick()
        val composer = next(center, MessageComposerActivity::class.java)
        // A reply has no subject picker. Its subject comes from the conversation, as the new top
        // row shows below.
        assertEquals(View.GONE, composer.findViewById<View>(R.id.subject_spinner).visibility)
        send(composer, "Thank you, it arrived.")
        waitUntil { rows(center).firstOrNull()?.findViewById<TextView>(R.id.message_textview)?.text?.toString() == "Thank you, it arrived." }
        assertEquals("Rewards", rows(center)[0].findViewById<TextView>(R.id.subject_textview).text.toString())
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        val center = center("ann", "cookies1", "Home Cooks")
        waitUntil { rows(center).size == 2 }
        center.findViewById<View>(R.id.reply_message_button).performClick()
        val composer = next(center, MessageComposerActivity::class.java)
        // Whitespace-only text counts as empty: an alert appears and the submit button stays
        // enabled.
        send(composer, "   ")
        assertEquals(composer.getString(R.string.form_cannot_be_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(composer.findViewById<Button>(R.id.submit_btn).isEnabled)
    }

    @Test
    fun aMemberWithoutMessagesWritesTheFirstOneAndReadsIt() {
        // This member has no messages, so the center shows the empty layout instead of the list.
        // The create button inside that layout opens the composer.
        val center = center("dave", "tomato44") // Garden Club
        val empty = center.findViewById<View>(R.id.messages_empty_layout)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, center.findViewById<View>(R.id.messages_parent_layout).visibility)
        center.findViewById<View>(R.id.create_new_message_button).performClick()
        val composer = next(center, MessageComposerActivity::class.java)
        // Only one subject is offered, so none is selected and the message is filed under it.
        waitUntil { composer.findViewById<Spinner>(R.id.subject_spinner).adapter?.count == 1 }
        send(composer, "When do I sow tomatoes on a balcony?")
        assertTrue(composer.isFinishing)
        waitUntil { rows(center).firstOrNull()?.findViewById<TextView>(R.id.message_textview)?.text?.toString() == "When do I sow tomatoes on a balcony?" }
        assertEquals("Question", rows(center)[0].findViewById<TextView>(R.id.subject_textview).text.toString())
    }

    @Test
    fun aMessagesAttachmentOpensInTheWebViewDialog() {
        val center = center("ann", "cookies1", "Home Cooks")
        waitUntil { rows(center).size == 2 }
        val attachment = rows(center)[0].findViewById<View>(R.id.message_attachment_view)
        assertEquals(View.VISIBLE, attachment.visibility)
        // Only the newest message carries an attachment, and the older row hides its attachment
        // view.
        assertEquals(View.GONE, rows(center)[1].findViewById<View>(R.id.message_attachment_view).visibility)
        attachment.findViewById<View>(R.id.message_attachment_btn).performClick()
        lateinit var dialog: WebviewDialogFragment
        // The dialog fragment is added asynchronously. The wait stores it into the lateinit var
        // once it exists, and it is read only after that.
        waitUntil { center.fragmentManager.fragments.filterIsInstance<WebviewDialogFragment>().firstOrNull()?.also { dialog = it } != null }
        val web = dialog.view!!.findViewById<WebView>(R.id.survey_webview)
        // The loaded URL doubles as the failure message, so a mismatch shows what was actually
        // loaded.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.endsWith("/files/602"))
    }

    /** Signs the member in and opens More → Contact the moderator. */
    private fun center(name: String, password: String, community: String? = null): MessageCenterActivity {
        // moreItem picks the More entry whose view matches the predicate, here the visible contact
        // row. Tapping it starts the center, which next returns.
        val home = next(signIn(name, password, community), HomeActivity::class.java)
        moreItem(home) { it.findViewById<View>(R.id.contact_layout)?.visibility == View.VISIBLE }.performClick()
        return next(home, MessageCenterActivity::class.java)
    }

    private fun rows(center: MessageCenterActivity): List<View> {
        val list = center.findViewById<LinearLayout>(R.id.messages_layout)
        // Returns only inflated rows, so an empty result means nothing has loaded yet. The waits
        // above rely on this.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun send(composer: MessageComposerActivity, text: String) {
        composer.findViewById<EditText>(R.id.message_edittext).setText(text)
        composer.findViewById<View>(R.id.submit_btn).performClick()
        // Waiting for either outcome lets one helper serve both the success tests, which check
        // isFinishing, and the blank-text test, which checks the alert.
        waitUntil { composer.isFinishing || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    }
}
