package com.cyvotor.android.helper

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.login.IntroSlidesActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.LauncherActivity
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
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
        val screen = signIn("dave", "tomato44")
        waitUntil { UserHelper.isUserLoggedIn() }
        assertFalse(PersistentCookieStore(FCApp.application).cookies.isEmpty())

        UserHelper.logoutUser(screen)
        val launcher = next(screen, LauncherActivity::class.java)
        assertTrue(launcher.intent.getBooleanExtra("loggedOut", false))
        assertFalse(UserHelper.isUserLoggedIn())
        assertTrue(PersistentCookieStore(FCApp.application).cookies.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        next(launcher, IntroSlidesActivity::class.java)
    }
}
