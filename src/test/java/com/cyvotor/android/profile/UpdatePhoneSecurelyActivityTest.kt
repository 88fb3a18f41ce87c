/*
 * Covers three paths through the secure phone update: a change confirmed with an SMS PIN after
 * account verification, a skip offered to a member prompted from Home, and a member for whom the
 * number is required. The PIN is read back from the test backend's outbox. The last message there
 * is the one just sent, and the code is whatever follows "Your code is ".
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.home.HomeActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatePhoneSecurelyActivityTest : AppTest() {

    @Test
    fun theNumberChangesWithTheTextedPin() {
        val settings = openSettings()
        waitUntil { settings.updatePhoneLayout.visibility == View.VISIBLE }
        settings.updatePhoneLayout.performClick()
        val verify = next(next(settings, UpdatePhoneSecurelyActivity::class.java), VerifyAccountActivity::class.java)
        passVerification(verify, verify.sendEmailButton)

        val phone = next(verify, UpdatePhoneSecurelyActivity::class.java)
        // The new number is set only after the input shows the stored one, so the edit replaces
        // what the screen loaded.
        waitUntil { phone.phoneNumberInput!!.number == "+15550101234" }
        phone.phoneNumberInput!!.setNumber("+12015550123")
        phone.verifyText.performClick()
        waitUntil { phone.pinEntryLayout.visibility == View.VISIBLE }
        val sms = com.qualevio.multitenant.TestServer.backend!!.outbox().last()
        // The message header keeps the country code apart from the national digits: "+12015550123"
        // is addressed to "+1 2015550123", while the account later stores only "2015550123".
        assertEquals("+1 2015550123", sms.substringAfter("To: ").substringBefore("\n"))
        phone.pinEntry.setText(sms.substringAfter("Your code is "))
        phone.verifyButton.performClick()
        waitUntil { phone.isFinishing }
        assertEquals("2015550123", QualeVioApi.endpoints.getUserAccount().toBlocking().first().data!!.user!!.mobileDigits)
    }

    @Test
    fun aMemberAskedForTheNumberSkipsItFromHome() {
        val phone = next(next(signIn("fay", "basil66"), HomeActivity::class.java), UpdatePhoneSecurelyActivity::class.java)
        waitUntil { phone.skipText!!.visibility == View.VISIBLE }
        phone.skipText!!.performClick()
        waitUntil { phone.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(phone).resultCode)
        assertEquals("Your account has been updated.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    fun aMemberRequiredToGiveTheNumberCannotSkipItAndSeesItAsTyped() {
        val phone = next(next(signIn("gus", "radish77"), HomeActivity::class.java), UpdatePhoneSecurelyActivity::class.java)
        // Waiting until the presenter holds the account means the screen has loaded the member, so
        // the GONE check on the skip text is not made too early.
        waitUntil { phone.mUpdateSecurelyPresenter.userAccount != null }
        assertEquals(View.GONE, phone.skipText!!.visibility)
        val field = phone.phoneNumberInput!!.getChildAt(1) as EditText
        field.setText("2015550123")
        // Idling the main looper lets layout run, so width and padding are real values; the check
        // is that the field's inner width can hold the measured text.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(field.width - field.totalPaddingLeft - field.totalPaddingRight >= field.paint.measureText(field.text.toString()))
    }
}
