/*
 * Signs in, logs out from Home, and checks that the session and stored cookies are gone and that
 * the launcher is started with the loggedOut extra, after which it moves on to the intro slides.
 */
package com.cyvotor.android.helper

import com.cyvotor.android.FCApp
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.login.IntroSlidesActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.LauncherActivity
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserHelperTest : AppTest() {
    @Test
    fun logoutEndsTheSessionForgetsTheCredentialsAndCookiesAndReturnsToTheLauncher() {
        val home = next(signIn("dave", "tomato44"), HomeActivity::class.java)
        // Cookies exist before logout, so the later empty check shows that logout cleared them.
        assertFalse(PersistentCookieStore(FCApp.application).cookies.isEmpty())

        while (shadowOf(home).nextStartedActivity != null) Unit // what Home started itself
        UserHelper.logoutUser(home)
        val launcher = next(home, LauncherActivity::class.java)
        assertTrue(launcher.intent.getBooleanExtra("loggedOut", false))
        assertFalse(UserHelper.isUserLoggedIn())
        assertTrue(PersistentCookieStore(FCApp.application).cookies.isEmpty())
        // Advancing main-looper time by 1.5 s lets the launcher's delayed start of the intro
        // slides run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        next(launcher, IntroSlidesActivity::class.java)
    }
}
