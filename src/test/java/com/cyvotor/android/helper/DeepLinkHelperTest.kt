/*
 * Feeds links to the launcher the way Android delivers them and checks where each one lands: the
 * screen that starts, what is saved for later, or the dialog that refuses it. loggedIn waits for a
 * session before a test opens its link, and dialogMessage polls for the latest dialog and reads
 * its body text.
 */
package com.cyvotor.android.helper

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.login.IntroSlidesActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.openLink
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder

/** Links opened with the app: LauncherActivity gets them as Android hands them over. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkHelperTest : AppTest() {
    private fun loggedIn(name: String, password: String, community: String? = null) =
        signIn(name, password, community).also { waitUntil { UserHelper.isUserLoggedIn() } }

    private fun dialogMessage(): String {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun aLoggedOutMembersActivityLinkIsKeptAndTheLoginStarts() {
        // Logged out, the link leads to the intro slides, not to the activity.
        next(openLink(ConfigHelper.preLoginUrl + "/member/v2/content/101"), IntroSlidesActivity::class.java)
        assertEquals("101,", MyPreferences.getActivityToLaunch()) // the activity and, not known yet, its community
    }

    @Test
    fun aLoggedInMembersMailLinkGoesToItsDestination() {
        loggedIn("ann", "cookies1", "Home Cooks")
        // The destination is URL-encoded because it rides as a query parameter of the tracking
        // link.
        val home = URLEncoder.encode(ConfigHelper.preLoginUrl + "/home", "UTF-8")
        next(openLink(ConfigHelper.preLoginUrl + "/track?destination=$home"), HomeActivity::class.java)
    }

    @Test
    fun anSmsLinkOpensItsActivityForItsMember() {
        loggedIn("ann", "cookies1", "Home Cooks")
        // The SMS link resolves to activity 101, handed to Home as its contentId extra.
        assertEquals("101", next(openLink("http://smslink.example/s/7/k3y7"), HomeActivity::class.java).intent.getStringExtra("contentId"))
    }

    @Test
    fun anSmsLinkForAnotherMemberShowsTheWrongUserAlert() {
        // This account is not the link's member, so the link ends in an alert.
        loggedIn("dave", "tomato44")
        val launcher = openLink("http://smslink.example/s/7/k3y7")
        assertEquals(launcher.getString(R.string.dialog_wrong_user_alert), dialogMessage())
    }

    @Test
    fun aRecruitmentLinkOffersTheBrowser() {
        // Opened with no one signed in, a recruitment link gets a dialog instead of a screen.
        val launcher = openLink(ConfigHelper.preLoginUrl + "/recruitment/spring")
        assertEquals(launcher.getString(R.string.this_link_cannot_be_opened_in_this), dialogMessage())
    }
}
