package com.cyvotor.android.profile

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.ManageCommunitiesActivity
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.LauncherActivity
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : AppTest() {

    fun openSettings(): SettingsActivity {
        val profile = openProfile()
        profile.settingsImageView.performClick()
        return next(profile.requireActivity(), SettingsActivity::class.java)
    }

    @Test
    fun settingsShowTheVersionAndSaveTheNotificationSwitchesOnTheServer() {
        val settings = openSettings()
        assertTrue(settings.versionTextView.text.toString().matches(Regex("v.+ - \\d+")))
        waitUntil { settings.additionalSettingsLayout.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, settings.switchCommunitiesLayout.visibility)

        settings.smsSwitch.isChecked = !settings.smsSwitch.isChecked
        settings.activitiesSwitch.isChecked = !settings.activitiesSwitch.isChecked
        val sms = settings.smsSwitch.isChecked
        val activities = settings.activitiesSwitch.isChecked
        waitUntil {
            QualeVioApi.endpoints.getPushSettings().toBlocking().first().let {
                it.smsCampaignEnabled == sms && it.notificationEnabled == activities
            }
        }

        settings.switchCommunitiesLayout.performClick()
        next(settings, ManageCommunitiesActivity::class.java)
    }

    @Test
    fun logOutAsksFirstAndThenReturnsToTheLauncher() {
        val settings = openSettings()
        settings.logoutLayout.performClick()
        assertFalse(settings.logoutLayout.isEnabled)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { settings.logoutLayout.isEnabled }
        assertTrue(UserHelper.isUserLoggedIn())

        settings.logoutLayout.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { settings.isFinishing }
        assertFalse(UserHelper.isUserLoggedIn())
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        next(settings, LauncherActivity::class.java)
    }
}
