/*
 * Flips the activities switch on SMSNotificationSettingsActivity, reached from Profile via
 * settings, and saves with the toolbar action. It then checks that the server's push settings
 * report the new value as smsCampaignEnabled.
 */
package com.cyvotor.android.profile

import android.view.View
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SMSNotificationSettingsActivityTest : AppTest() {

    @Test
    fun theSmsSwitchIsSavedOnTheServer() {
        val profile = openProfile()
        profile.settingsImageView.performClick()
        val settings = next(profile.requireActivity(), SettingsActivity::class.java)
        settings.smsLayout.performClick()
        val sms = next(settings, SMSNotificationSettingsActivity::class.java)
        // Inverting whatever state the screen opened with makes the test independent of what
        // earlier runs saved.
        val wanted = !sms.activitiesSwitch.isChecked
        sms.activitiesSwitch.isChecked = wanted
        sms.findViewById<View>(R.id.toolbarRightText).performClick()
        // Finishing marks the save as done, so the server is read only afterwards.
        waitUntil { sms.isFinishing }
        assertEquals(wanted, QualeVioApi.endpoints.getPushSettings().toBlocking().first().smsCampaignEnabled)
    }
}
