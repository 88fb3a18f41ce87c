/*
 * Drives the multi-tenant password-reset screen in Robolectric against the test backend in two
 * ways. In the first, the screen is reached through the username and password screens. In the
 * second, it is launched directly with an address the backend does not know. The first path checks
 * that a successful reset swaps the form for the instructions and leaves a mail in the backend's
 * outbox. The second checks that the failure appears as a toast while the form stays visible.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MultiTenantForgotPasswordActivityTest : AppTest() {
    @Test
    fun forgotPasswordOnThePasswordScreenSendsTheResetLink() {
        // The loginType extra selects the multi-tenant username flow. Tapping the toolbar's right
        // text submits the name, and the password screen comes next because this name belongs to
        // one community.
        val username = Robolectric.buildActivity(MultiTenantUsernameLoginAppActivity::class.java, Intent()
            .putExtra("loginType", LoginType.MULTI_TENANT_USERNAME.toString())).setup().get()
        username.findViewById<EditText>(R.id.usernameEditText).setText("dave")
        username.findViewById<View>(R.id.toolbarRightText).performClick()
        val password = next(username, MultiTenantPasswordLoginAppActivity::class.java)
        password.findViewById<View>(R.id.forgotPasswordText).performClick()

        val screen = next(password, MultiTenantForgotPasswordActivity::class.java)
        screen.findViewById<View>(R.id.resetButton).performClick()
        waitUntil { screen.findViewById<View>(R.id.resetPasswordInstructionLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.resetPasswordLayout).visibility)
        // This is read only after the instructions became visible. The recipient comes from the
        // backend's record for the typed name, not from anything entered on the reset screen.
        assertTrue(TestServer.backend!!.outbox().last().startsWith("To: dave@example.com\nSubject: Reset your password"))
    }

    @Test
    fun anUnknownAddressKeepsTheFormAndSaysSo() {
        val screen = Robolectric.buildActivity(MultiTenantForgotPasswordActivity::class.java, Intent()
            .putExtra("emailAddress", "nobody@example.com")).setup().get()
        screen.findViewById<View>(R.id.resetButton).performClick()
        // The reset request answers asynchronously, so the toast is awaited before its text is
        // compared.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(screen.getString(R.string.api_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.resetPasswordLayout).visibility)
    }
}
