/*
 * Requests a magic link and follows it, checking sign-in, the community choice, unknown addresses
 * and reuse of a link. request starts the e-mail screen with the magic-link type and sends an
 * address. openTheMailedLink opens the app with the link from the newest mail in the test
 * backend's outbox. Each check follows where the app goes next.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.openLink
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MultiTenantEmailActivityTest : AppTest() {
    /** The e-mail screen as "Magic link" starts it, with [email] sent. */
    private fun request(email: String): MultiTenantEmailActivity {
        // The login type is passed as the enum's string form under "loginType".
        val screen = Robolectric.buildActivity(MultiTenantEmailActivity::class.java, Intent()
            .putExtra("loginType", LoginType.MULTI_TENANT_MAGIC_LINK.toString())).setup().get()
        screen.findViewById<EditText>(R.id.emailEditText).setText(email)
        screen.findViewById<View>(R.id.toolbarRightText).performClick()
        return screen
    }

    /** Opens the app with the link of the last mail, as the mail app would. */
    private fun openTheMailedLink() = openLink(Regex("http\\S+").find(TestServer.backend!!.outbox().last())!!.value)

    @Test
    fun theLinkMailedToAMemberOfOneCommunityLogsThemInWhenTheAppOpensIt() {
        next(request("dave@example.com"), MultiTenantCheckEmailActivity::class.java)
        // The newest mail starts with its "To:" line, which shows it went to the requested
        // address.
        assertTrue(TestServer.backend!!.outbox().last().startsWith("To: dave@example.com"))
        next(openTheMailedLink(), HomeActivity::class.java)
        assertTrue(UserHelper.isUserLoggedIn())
    }

    @Test
    fun aMemberOfSeveralCommunitiesPicksOneBeforeTheLinkIsSent() {
        // An address in several communities leads to a community picker instead of straight to the
        // check-email screen.
        val picker = next(request("ann@example.com"), MultiTenantMultipleCommunitiesActivity::class.java)
        // The second row on screen is picked, and the mail that follows names Home Cooks.
        picker.findViewById<RecyclerView>(R.id.list).getChildAt(1).performClick()
        next(picker, MultiTenantCheckEmailActivity::class.java)
        assertTrue(TestServer.backend!!.outbox().last().contains("Your link to Home Cooks"))
    }

    @Test
    fun anUnknownEmailShowsThatItWasNotFound() {
        val screen = request("nobody@example.com")
        // The not-found dialog appears after the request comes back, so it is polled for.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.make_sure_email_correct), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aLinkUsedOnceIsExpiredTheSecondTime() {
        next(request("dave@example.com"), MultiTenantCheckEmailActivity::class.java)
        next(openTheMailedLink(), HomeActivity::class.java)
        // Signs out without going back to login, so the next open of the link must decide on its
        // own.
        UserHelper.silentlyLogoutUser()
        // The link was used once already, so opening it again lands on the intro slides.
        next(openTheMailedLink(), IntroSlidesActivity::class.java)
        // The expired-link toast says why the link no longer signs the member in.
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.link_expired), ShadowToast.getTextOfLatestToast())
    }
}
