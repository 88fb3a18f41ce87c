/*
 * Drives the secure e-mail change from start to finish. Settings opens the update screen, and that
 * screen first hands off to account verification. Only after the e-mailed code is accepted does
 * the update screen come back to take the new address. The change is then checked in three places:
 * the activity's result code, the stored user name and the account the API reports.
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.view.View
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateEmailSecurelyActivityTest : AppTest() {

    @Test
    fun theEmailChangesAfterAnEmailedCode() {
        val settings = openSettings()
        settings.updateAccountSettingsLayout.performClick()
        val verify = next(next(settings, UpdateEmailSecurelyActivity::class.java), VerifyAccountActivity::class.java)
        passVerification(verify, verify.sendEmailButton)

        val email = next(verify, UpdateEmailSecurelyActivity::class.java)
        // The new address is typed only once the field shows the current one, so the test edits
        // what the screen has loaded.
        waitUntil { email.emailEditText.text.toString() == "ann@example.com" }
        email.newEmailEditText.setText("ann.baker@example.com")
        email.confirmNewEmailEditText.setText("ann.baker@example.com")
        email.findViewById<View>(R.id.toolbarRightText).performClick()
        waitUntil { email.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(email).resultCode)
        assertEquals("ann.baker@example.com", MyPreferences.getUserName())
        assertEquals("ann.baker@example.com", QualeVioApi.endpoints.getUserAccount().toBlocking().first().data!!.user!!.email)
    }
}
