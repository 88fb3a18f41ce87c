/*
 * Exercises the login screen used when the multi-tenant preference is off. screen() builds the
 * activity and waits until the not-a-member link becomes visible before any test uses the screen.
 * From there the tests log in to Home, open the single-tenant reset screen, and show the
 * community's recruitment text in a dialog.
 */
package com.cyvotor.android.login

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SingleTenantLoginActivityTest : AppTest() {
    private fun screen(): SingleTenantLoginActivity {
        // This is set before the activity is built, so the screen is created with single-tenant
        // mode already stored.
        MyPreferences.saveIsMultitenant(false)
        val screen = Robolectric.buildActivity(SingleTenantLoginActivity::class.java).setup().get()
        waitUntil { screen.findViewById<View>(R.id.notMemberText).visibility == View.VISIBLE }
        return screen
    }

    @Test
    fun memberLogsInWithNameAndPasswordIntoHome() {
        val screen = screen()
        screen.findViewById<EditText>(R.id.usernameEditText).setText("ann")
        screen.findViewById<EditText>(R.id.passwordEditText).setText("cookies1")
        screen.findViewById<View>(R.id.loginButton).performClick()
        next(screen, HomeActivity::class.java)
    }

    @Test
    fun forgotPasswordOpensTheSingleTenantScreenWhichNeedsAKnownAddress() {
        val screen = screen()
        screen.findViewById<View>(R.id.forgotPasswordText).performClick()
        // The reset screen opens with no address entered, and its button starts disabled.
        assertFalse(next(screen, SingleTenantForgotPasswordActivity::class.java).findViewById<View>(R.id.resetButton).isEnabled)
    }

    @Test
    fun notAMemberShowsTheCommunitysRecruitmentMessage() {
        screen().findViewById<View>(R.id.notMemberText).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog text names the community the screen loaded, so it is checked word for word.
        assertEquals("Home Cooks is by invitation. Ask a member to invite you.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
