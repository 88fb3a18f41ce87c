/*
 * Covers how the password screen reacts to rejected sign-ins, each reached through signIn with a
 * name and password. dialogShown waits for the newest dialog to be a showing AlertDialog. message
 * reads that dialog's standard message view, so the tests assert on the text the member sees.
 */
package com.cyvotor.android.login

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MultiTenantPasswordLoginAppActivityTest : AppTest() {
    private fun dialogShown(): AlertDialog {
        // Only the newest dialog counts. A newer dialog that is not an AlertDialog makes the as?
        // cast yield null, so the wait keeps going.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun aWrongPasswordShowsItsMessageAndTheSecondFailureBringsTheHelpDesk() {
        val screen = signIn("dave", "potato44")
        val first = dialogShown()
        assertEquals(screen.getString(R.string.invalid_password), message(first))
        first.dismiss()
        // After one failure the help-desk block stays hidden. The second failed attempt below is
        // what reveals it, and neither attempt starts another screen.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.helpDeskLayout).visibility)

        screen.findViewById<EditText>(R.id.passwordEditText).setText("potato45")
        screen.findViewById<View>(R.id.toolbarRightText).performClick()
        dialogShown()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.helpDeskLayout).visibility)
        assertNull(shadowOf(screen).peekNextStartedActivity())
    }

    @Test
    fun aLockedOutAccountOffersAPasswordReset() {
        val screen = signIn("cara", "locked33")
        val dialog = dialogShown()
        assertEquals(screen.getString(R.string.invalid_password_account_locked), message(dialog))
        // The positive button asks for a reset of the locked account. The toast and the newest
        // outbox entry for that account's address both confirm the request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(screen.getString(R.string.forgot_password_reset_sent), ShadowToast.getTextOfLatestToast())
        assertTrue(TestServer.backend!!.outbox().last().contains("cara@example.com"))
    }
}
