/*
 * Tests the agreement screen that Home starts for a result after a member signs in. One test reads
 * the HTML loaded into the WebViewFragment, follows the more-info link and accepts. The other
 * backs out and quits from the confirmation dialog. In both, returnTo delivers the screen's result
 * to Home through the request made with GPDR_REQUEST_CODE; Home then either starts
 * ProfileQuestionsActivity or finishes.
 */
package com.cyvotor.android.web

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.ProfileQuestionsActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GPDRWebContainerActivityTest : AppTest() {
    @Test
    fun memberReadsAndAcceptsTheAgreementAndHomeGoesOn() {
        val home = next(signIn("bob", "garden22", "Home Cooks"), HomeActivity::class.java)
        val gdpr = next(home, GPDRWebContainerActivity::class.java)
        // The agreement is loaded as data rather than from a URL, so the shadow's lastLoadData
        // holds its HTML.
        val agreement = shadowOf((gdpr.webFragment as WebViewFragment).webview).lastLoadData.data
        assertEquals("<p>We keep your answers, posts and uploads to run this community. You may ask us to delete them at any time.</p>", agreement)
        gdpr.findViewById<View>(R.id.moreInfoButton).performClick()
        // The more-info button opens a WebContainerActivity whose url extra is the backend's
        // /privacy page.
        assertEquals("${TestServer.backend!!.url()}/privacy", next(gdpr, WebContainerActivity::class.java).intent.getStringExtra("url"))

        gdpr.findViewById<View>(R.id.acceptButton).performClick()
        // Accepting finishes the screen asynchronously, so its finishing state is polled.
        waitUntil { gdpr.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(gdpr).resultCode)
        returnTo(home, gdpr)
        // Each poll drains Home's started activities until none is left, and the wait repeats
        // until one of them is ProfileQuestionsActivity.
        waitUntil { generateSequence { shadowOf(home).nextStartedActivity }.any { it.component?.className == ProfileQuestionsActivity::class.java.name } }
    }

    @Test
    fun backingOutAsksToQuitAndQuittingClosesTheApp() {
        val home = next(signIn("bob", "garden22", "Home Cooks"), HomeActivity::class.java)
        val gdpr = next(home, GPDRWebContainerActivity::class.java)
        gdpr.onBackPressed()
        lateinit var ask: AlertDialog
        waitUntil { // the dialog waits for the logo it shows, which Picasso hands over in a delayed batch
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.also { ask = it }?.findViewById<TextView>(android.R.id.message)?.text == gdpr.getString(R.string.gpdr_alert)
        }
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // "Quit app"
        shadowOf(Looper.getMainLooper()).idle()
        // Quitting finishes the agreement screen with RESULT_CANCELED; once returnTo hands that
        // result to Home, Home finishes too.
        assertTrue(gdpr.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gdpr).resultCode)
        returnTo(home, gdpr)
        assertTrue(home.isFinishing)
    }

    /** Android hands the agreement screen's result to Home, which started it for a result. */
    private fun returnTo(home: HomeActivity, gdpr: GPDRWebContainerActivity) {
        var asked: Intent? = null
        // Drains Home's started-for-result queue until the GPDR request is found; other requests
        // taken along the way are dropped, and the wait retries while none has been started yet.
        waitUntil { generateSequence { shadowOf(home).nextStartedActivityForResult }.firstOrNull { it.requestCode == GPDRWebContainerActivity.GPDR_REQUEST_CODE }?.also { asked = it.intent } != null }
        // Passes the agreement screen's own result code and intent, so Home reacts to the accept
        // or quit outcome chosen above.
        shadowOf(home).receiveResult(asked, shadowOf(gdpr).resultCode, shadowOf(gdpr).resultIntent)
    }
}
