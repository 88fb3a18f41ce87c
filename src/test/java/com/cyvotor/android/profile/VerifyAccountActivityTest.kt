package com.cyvotor.android.profile

import android.view.View
import android.widget.TextView
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Ann's Settings, opened from the gear of her Profile tab. */
fun openSettings(): SettingsActivity {
    val profile = openProfile()
    profile.settingsImageView.performClick()
    return next(profile.requireActivity(), SettingsActivity::class.java)
}

/** Asks for a code through [button] (the e-mail or the SMS one) and returns where it went and the code. */
fun sendCode(verify: VerifyAccountActivity, button: View): Pair<String, String> {
    waitUntil { verify.buttonsLayout.visibility == View.VISIBLE }
    button.performClick()
    waitUntil { verify.verifyCodeLayout.visibility == View.VISIBLE }
    val message = TestServer.backend!!.outbox().last()
    return message.substringAfter("To: ").substringBefore("\n") to message.substringAfter("Your code is ")
}

/** Types [code] and confirms it. */
fun enterCode(verify: VerifyAccountActivity, code: String) {
    verify.mCodeEditText.setText(code)
    verify.verifyButton.performClick()
}

/** Confirms that it is the member with the code that [button] sent, as the screen asks. */
fun passVerification(verify: VerifyAccountActivity, button: View) {
    enterCode(verify, sendCode(verify, button).second)
    waitUntil { verify.isFinishing }
}

@RunWith(RobolectricTestRunner::class)
class VerifyAccountActivityTest : AppTest() {

    @Test
    fun aWrongCodeIsRefusedWithTheServersMessage() {
        val settings = openSettings()
        settings.updateAccountSettingsLayout.performClick()
        val verify = next(next(settings, UpdateEmailSecurelyActivity::class.java), VerifyAccountActivity::class.java)
        waitUntil { verify.sendSMSButton.text.toString().contains("1234") }
        assertEquals("ann@example.com", sendCode(verify, verify.sendEmailButton).first)

        enterCode(verify, "abc")
        waitUntil { ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text.toString() == "That code is not valid" } }
        assertFalse(verify.isFinishing)
    }
}
