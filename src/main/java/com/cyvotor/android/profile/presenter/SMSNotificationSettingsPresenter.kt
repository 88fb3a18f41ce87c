/*
 * Drives a settings screen with one SMS notification switch. On creation it reads the stored SMS
 * campaign flag into both the switch and notificationEnabled, and puts a Save action in the action
 * bar. onPushSettingsChanged updates the pending choice, and Save posts it to the server with the
 * three other stored subscription flags. onCreateChild must run before saveSettings, because the
 * field starts null and saveSettings reads it with !!.
 */
package com.cyvotor.android.profile.presenter

import android.os.Bundle
import android.view.View

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.view.SMSNotificationSettingsView

class SMSNotificationSettingsPresenter(val mView: SMSNotificationSettingsView) : BasePresenter(mView) {
    /**
     * Holds the pending, unsaved choice; null until onCreateChild runs.
     */
    var notificationEnabled: Boolean? = null

    override fun onCreateChild(savedInstance: Bundle?) {
        val isEnabled = MyPreferences.isSMSCampaignEnabled()
        mView.notificationsSwitch.isChecked = isEnabled
        notificationEnabled = isEnabled
        setRightActionBarTitle(mView.baseActivity.getString(R.string.save))
        setRightActionBarTitleOnClickListener(View.OnClickListener {
            saveSettings()
        })
    }

    override fun getActionBarTitle(): String {
        return mView.baseActivity.getString(R.string.sms_notifications_settings_title)
    }

    override fun onApiError(error: String) {

    }

    override fun onReadOnlyAccess() {

    }

    /**
     * Sends all four subscription flags in one call; only the SMS flag comes from this screen, and
     * the rest are re-sent as stored.
     */
    fun saveSettings() {
        // Closes the screen only after the server accepts the setting.

        QualeVioApi.endpoints.postSubscriptionSettings(notificationEnabled!!, MyPreferences.isPushActivityEnabled(), MyPreferences.isPushCampaignEnabled(), MyPreferences.isEmailCampaignEnabled())
                .subscribe({
                    // The stored flag changes only after the server accepts it. On error, the
                    // stored value stays as it was and the screen stays open.
                    MyPreferences.setSMSCampaignEnabled(notificationEnabled.toString())
                    // Finishing goes through runOnUiThread because this callback's thread depends
                    // on the API's schedulers.
                    mView.baseActivity.runOnUiThread { mView.baseActivity.finish() }
                }, {
                    // Errors are only printed; the user sees no message.
                    it.printStackTrace()
                })
    }

    /**
     * Changes only the in-memory choice; nothing is stored or sent until Save.
     */
    fun onPushSettingsChanged(enabled: Boolean) {
        notificationEnabled = enabled
    }

}
