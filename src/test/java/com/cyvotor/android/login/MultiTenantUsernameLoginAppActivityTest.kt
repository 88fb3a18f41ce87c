/*
 * Tests the username screen's two outcomes. A name with exactly one community passes through the
 * password screen to Home, leaves the user logged in and stores that community's name in
 * preferences. An address the backend does not know raises a dialog and starts nothing.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MultiTenantUsernameLoginAppActivityTest : AppTest() {
    @Test
    fun memberOfOneCommunityGoesFromNameToPasswordToHome() {
        // signIn returns the password screen after submitting. next then waits for HomeActivity,
        // so the assertions below see the state saved on a successful login.
        next(signIn("dave", "tomato44"), HomeActivity::class.java)
        assertTrue(UserHelper.isUserLoggedIn())
        assertEquals("Garden Club", MyPreferences.getMultitenantCommunity())
    }

    @Test
    fun anUnknownNameShowsThatTheEmailWasNotFound() {
        val screen = Robolectric.buildActivity(MultiTenantUsernameLoginAppActivity::class.java, Intent()
            .putExtra("loginType", LoginType.MULTI_TENANT_USERNAME.toString())).setup().get()
        screen.findViewById<EditText>(R.id.usernameEditText).setText("nobody@example.com")
        screen.findViewById<View>(R.id.toolbarRightText).performClick()
        // The lookup answers asynchronously, so the test waits for a showing dialog before casting
        // it and reading its message.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.make_sure_email_correct), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // A null next-started activity shows the unknown name did not advance to the password
        // screen.
        assertNull(shadowOf(screen).peekNextStartedActivity())
    }
}
