/*
 * Changes ann's password starting from the settings screen. The reset screen first hands off to
 * VerifyAccountActivity, where a texted code is sent and entered. The reset form is then tried
 * with a wrong current password, which re-enables save and keeps the screen open, and with the
 * right one, which finishes the screen, stores the new password in preferences and lets the API
 * log in with it.
 */
package com.cyvotor.android.profile

import android.view.View
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest : AppTest() {

    @Test
    fun thePasswordChangesAfterATextedCodeAndOnlyWithTheCurrentOne() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.resetPasswordLayout).performClick()
        // ResetPasswordActivity at once starts VerifyAccountActivity; after the code is entered,
        // verification starts the reset form.
        val verify = next(next(settings, ResetPasswordActivity::class.java), VerifyAccountActivity::class.java)
        val (to, code) = sendCode(verify, verify.sendSMSButton)
        // The code is texted to the account's phone number.
        assertEquals("+1 5550101234", to)
        enterCode(verify, code)

        val reset = next(verify, ResetPasswordActivity::class.java)
        reset.oldPasswordEditText.setText("cookies2")
        reset.newPasswordEditText.setText("muffins9")
        reset.confirmPasswordEditText.setText("muffins9")
        val save = reset.findViewById<View>(R.id.toolbarRightText)
        save.performClick()
        // Save becoming enabled again marks the end of the refused attempt.
        waitUntil { save.isEnabled }
        assertFalse(reset.isFinishing)

        reset.oldPasswordEditText.setText("cookies1")
        save.performClick()
        waitUntil { reset.isFinishing }
        assertEquals("muffins9", MyPreferences.getPassword())
        // error being false means the login with the new password succeeded.
        assertFalse(QualeVioApi.endpoints.login("ann", "muffins9", DateHelper.getTimeZone()).toBlocking().first().error)
    }
}
