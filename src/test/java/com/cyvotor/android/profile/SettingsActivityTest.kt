/*
 * Tests SettingsActivity: the version label, the community-switch and additional-settings entries,
 * saving the four notification switches, and logout confirmation. waitUntilSavedAsShown takes one
 * snapshot of the switches and polls until the presenter reports no save in progress and
 * getPushSettings matches the snapshot, so every toggle is checked against the server. Logout
 * disables its entry while the dialog is open and enables it again after No or a cancel.
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.MyPreferences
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

    /** Waits until no save is on its way and the server holds the four switches as [settings] shows them. */
    fun waitUntilSavedAsShown(settings: SettingsActivity) {
        // The order pairs with the server fields at 682: sms with smsCampaignEnabled, emails with
        // emailCampaignEnabled, activities with notificationEnabled and announcements with
        // campaignEnabled.
        val shown = listOf(settings.smsSwitch, settings.emailsSwitch, settings.activitiesSwitch, settings.announcementsSwitch).map { it.isChecked }
        waitUntil {
            // Checking saving first means the server is not compared while a save is still
            // underway.
            !settings.mPresenter.saving && QualeVioApi.endpoints.getPushSettings().toBlocking().first().let {
                listOf(it.smsCampaignEnabled, it.emailCampaignEnabled, it.notificationEnabled, it.campaignEnabled) == shown
            }
        }
    }

    @Test
    fun settingsShowTheVersionAndSaveTheNotificationSwitchesOnTheServer() {
        val settings = openSettings()
        // Matches "v", any text, " - " and digits, e.g. "v3.2.1 - 57".
        assertTrue(settings.versionTextView.text.toString().matches(Regex("v.+ - \\d+")))
        waitUntil { settings.additionalSettingsLayout.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, settings.switchCommunitiesLayout.visibility)
        // Opening the screen saves the switches as it sets them; the member toggles once that is done.
        waitUntilSavedAsShown(settings)

        // Two switches move before the wait, so the saves must leave both as shown.
        settings.smsSwitch.isChecked = !settings.smsSwitch.isChecked
        settings.activitiesSwitch.isChecked = !settings.activitiesSwitch.isChecked
        waitUntilSavedAsShown(settings)

        settings.switchCommunitiesLayout.performClick()
        next(settings, ManageCommunitiesActivity::class.java)
    }

    @Test
    fun oneSwitchMovedAloneIsSavedWithTheOthersAsTheyWere() {
        val profile = openProfile()
        // texts and e-mails were turned off before, so opening the screen moves neither switch
        MyPreferences.setSMSCampaignEnabled("false")
        MyPreferences.setEmailCampaignEnabled("false")
        profile.settingsImageView.performClick()
        val settings = next(profile.requireActivity(), SettingsActivity::class.java)
        settings.activitiesSwitch.isChecked = !settings.activitiesSwitch.isChecked
        waitUntilSavedAsShown(settings)
    }

    @Test
    fun logOutAsksFirstAndThenReturnsToTheLauncher() {
        val settings = openSettings()
        settings.logoutLayout.performClick()
        // The entry is disabled as soon as the confirmation dialog opens.
        assertFalse(settings.logoutLayout.isEnabled)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { settings.logoutLayout.isEnabled }
        // Answering No keeps the member signed in.
        assertTrue(UserHelper.isUserLoggedIn())
        settings.logoutLayout.performClick()
        ShadowDialog.getLatestDialog().cancel() // back, or a tap outside the dialog
        waitUntil { settings.logoutLayout.isEnabled }

        settings.logoutLayout.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Answering Yes signs out, finishes the screen with RESULT_OK and starts the launcher.
        waitUntil { settings.isFinishing }
        assertFalse(UserHelper.isUserLoggedIn())
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        next(settings, LauncherActivity::class.java)
    }
}
