/*
 * Steps through the intro slides and their way to login. slides is built lazily, so each test gets
 * its own set-up slides screen on first use.
 */
package com.cyvotor.android.login

import android.view.View
import android.widget.TextView
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroSlidesActivityTest : AppTest() {
    private val slides by lazy { Robolectric.buildActivity(IntroSlidesActivity::class.java).setup().get() }

    @Test
    fun continueTurnsThePagesAndTheLastOneSaysGetStarted() {
        val label = slides.findViewById<TextView>(R.id.buttonLabel)
        // After three taps of Continue, the label reads Get started and no screen has been started
        // yet.
        repeat(3) { slides.findViewById<View>(R.id.buttonContainer).performClick() }
        assertEquals(slides.getString(R.string.get_started), label.text.toString())
        assertNull(shadowOf(slides).peekNextStartedActivity())
    }

    @Test
    fun skipLeadsToTheChoiceOfLoginMethodWhereMagicLinkOpensTheEmailScreen() {
        slides.findViewById<View>(R.id.skipText).performClick()
        // Skip leads to the choice of login method.
        val method = next(slides, MultiTenantLoginIntroActivity::class.java)
        method.findViewById<View>(R.id.magicLinkLayout).performClick()
        // Choosing Magic link starts the e-mail screen with the magic-link login type.
        assertEquals(LoginType.MULTI_TENANT_MAGIC_LINK, next(method, MultiTenantEmailActivity::class.java).mPresenter.loginType)
    }
}
