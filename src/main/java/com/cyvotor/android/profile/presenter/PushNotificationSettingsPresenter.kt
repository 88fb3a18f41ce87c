/*
 * Shows the activity and campaign push switches and saves them through PushNotificationHelper when
 * the action-bar save is tapped. A switch starts checked only when its stored preference is on and
 * the system allows notifications for the app. Changes reach the presenter through
 * onPushSettingsChanged, which re-reads the system setting each time. While notifications are
 * blocked, a dialog offers the app's system settings page or leaving the screen.
 */
package com.cyvotor.android.profile.presenter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.core.app.NotificationManagerCompat

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.view.PushNotificationSettingsView
import com.cyvotor.android.push.PushNotificationHelper

class PushNotificationSettingsPresenter(val mView: PushNotificationSettingsView) : BasePresenter(mView) {

    /**
     * Both stay null until onPushSettingsChanged runs with notifications allowed, and save does
     * nothing until then.
     */
    var campaignEnabled: Boolean? = null
    var notificationEnabled: Boolean? = null
    /**
     * Read once when the presenter is built and refreshed only in onPushSettingsChanged.
     */
    var isPNEnabled = NotificationManagerCompat.from(FCApp.getApplication()!!).areNotificationsEnabled()
    
    override fun onReadOnlyAccess() {}

    override fun onCreateChild(savedInstance: Bundle?) {

        // A blocked system setting shows both switches off even if the stored preference is on.
        val campaignChecked: Boolean = (MyPreferences.isPushCampaignEnabled && isPNEnabled)
        val activityEnabled: Boolean = (MyPreferences.isPushActivityEnabled && isPNEnabled)

        mView.campaignSwitch.isChecked = campaignChecked
        mView.notificationsSwitch.isChecked = activityEnabled

        setRightActionBarTitle(mView.baseActivity.getString(R.string.save))
        setRightActionBarTitleOnClickListener(View.OnClickListener {
            if (campaignEnabled != null && notificationEnabled != null) {
                PushNotificationHelper.setPushSettingsEnabled(notificationEnabled!!, campaignEnabled!!)
                mView.baseActivity.finish()
            }
        })

        checkIfPNEnabled()
    }

    override fun getActionBarTitle(): String? {
        return mView.baseActivity.getString(R.string.push_notifications_settings_title)
    }

    /**
     * Opens this app's system details page in a new task and closes the settings screen.
     */
    fun goToSettings(){
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", FCApp.getApplication()?.packageName, null)
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mView.baseActivity.startActivity(intent)
        mView.baseActivity.finish()
    }

    fun checkIfPNEnabled(){
        if(!isPNEnabled){
            mView.baseActivity.showAlertDialogWithTwoOptions(
                mView.baseActivity.getString(R.string.push_notifications_os_disabled),
                mView.baseActivity.getString(R.string.go_to_settings),
                mView.baseActivity.getString(R.string.go_back),
                { _, _ -> goToSettings() },
                { _, _ ->  mView.baseActivity.finish()}
            )
        }
    }

    fun onPushSettingsChanged(notificationEnabled: Boolean, campaignEnabled: Boolean) {
        // The user may have changed the system setting since the screen opened, so it is read
        // again before a change is accepted.
        isPNEnabled = NotificationManagerCompat.from(FCApp.getApplication()!!).areNotificationsEnabled()

        // While blocked, the change is not stored and the dialog is shown again.
        if(!isPNEnabled) {
            checkIfPNEnabled()
        }else {
            this.campaignEnabled = campaignEnabled
            this.notificationEnabled = notificationEnabled
            // Each accepted change logs two events, one per switch, with that switch's state.
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.PUSH_NOTIFICATION_ACTIVITY).withProperties(EventProperty.getPushNotificationEnabled(notificationEnabled)))
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.PUSH_NOTIFICATION_CAMPAIGN).withProperties(EventProperty.getPushNotificationEnabled(campaignEnabled)))
        }
    }

    override fun onApiError(error: String) {}

}
