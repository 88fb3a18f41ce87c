/*
 * Robolectric tests of where the launcher sends a member, by starting LauncherActivity as the home
 * screen would and checking which screen it starts next, or that it starts none. Each test builds
 * on AppTest, which restarts the backend with its seed data before the test and clears the stored
 * preferences after it. The sign-in cases first go through the login screens with signIn, then
 * start the launcher.
 */
package com.qualevio.multitenant

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import com.cyvotor.android.FCApp
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.login.IntroSlidesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(LauncherActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    @Test
    fun loggedOutMemberGoesFromTheSplashToTheIntroSlides() {
        val launcher = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // After 1000 ms nothing has started, and after 1600 ms in all the intro slides have, so
        // the splash's delay falls between the two.
        assertNull(shadowOf(launcher).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        next(launcher, IntroSlidesActivity::class.java)
    }

    @Test
    fun loggedInMemberGoesStraightToHome() {
        signIn("dave", "tomato44")
        // The launcher reads the stored login as it starts, so the sign-in's network call must
        // have finished first.
        waitUntil { UserHelper.isUserLoggedIn() }
        val home = next(launch(), HomeActivity::class.java)
        assertTrue(home.intent.getBooleanExtra("isComingFromLogin", false))
    }

    @Test
    fun aMemberWhosePasswordTheServerNoLongerTakesGoesToTheIntroSlides() {
        val login = signIn("dave", "tomato44")
        waitUntil { shadowOf(login).peekNextStartedActivity() != null } // the login has gone through to Home
        shadowOf(login).clearNextStartedActivities()
        // The stored password no longer matches the server's "tomato44", so the launcher's login
        // with it is refused.
        MyPreferences.savePassword("changed-elsewhere")
        next(launch(), IntroSlidesActivity::class.java)
    }

    @Test
    fun anAppOlderThanTheServersMinimumStopsAtTheLauncher() {
        FCApp.versionName = "0.8.5"
        val launcher = launch()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(launcher.getString(com.cyvotor.android.library.R.string.update_app), shadowOf(dialog).message)
        // Two seconds is past the 1600 ms by which a logged-out launcher leaves its splash, yet
        // nothing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertNull(shadowOf(launcher).peekNextStartedActivity())
    }
}
