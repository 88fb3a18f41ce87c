/*
 * Declares the settings screen: getters hand out the notification, email, SMS and campaign
 * switches, setters toggle optional sections, the version text and the logout control, and two
 * callbacks report failed Twitter or Facebook toggles.
 */
package com.cyvotor.android.profile.view

import android.widget.Switch

import com.cyvotor.android.base.view.BaseView

interface SettingsView : BaseView {
    fun setMessagesLabel(label: String)
    fun onTwitterToggleFailure()
    fun onFacebookToggleFailure()
    fun setVersionNumber(versionText : String)
    fun getNotificationsSwitch(): Switch
    fun getEmailSwitch(): Switch
    fun getSMSSwitch(): Switch
    fun getCampaignSwitch(): Switch
    fun setShowUpdatePhoneLayout(show: Boolean)
    fun setEnableLogout(enable: Boolean)
    fun setShowEmailView(show: Boolean)
    fun setShowAdditionalSettingsLayout(show: Boolean)
    fun setShowPushNotificationLayout(show: Boolean)
    fun setShowSMSLayout(show: Boolean)
    fun setShowManageCommunities(show: Boolean)
}
