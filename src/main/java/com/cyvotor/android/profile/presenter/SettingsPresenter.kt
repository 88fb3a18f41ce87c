package com.cyvotor.android.profile.presenter

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.ManageCommunitiesActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.messaging_center.MessageCenterActivity
import com.cyvotor.android.profile.AdditionalSettingsActivity
import com.cyvotor.android.profile.PushNotificationSettingsActivity
import com.cyvotor.android.profile.ResetPasswordActivity
import com.cyvotor.android.profile.SMSNotificationSettingsActivity
import com.cyvotor.android.profile.UpdateEmailSecurelyActivity
import com.cyvotor.android.profile.UpdatePhoneSecurelyActivity
import com.cyvotor.android.profile.UserAddressActivity
import com.cyvotor.android.profile.view.SettingsView
import rx.android.schedulers.AndroidSchedulers

/**
 * Holds the latest toggle values, read from the stored preferences when the screen opens;
 * saveSettings posts nothing while any of the four is null.
 */
class SettingsPresenter(var mView: SettingsView) : BasePresenter(mView) {

    companion object {
        val CLOSE_ALL = 8481
    }

    var campaignEnabled: Boolean? = null
    var notificationEnabled: Boolean? = null
    var smsNotificationEnabled: Boolean? = null
    var emailNotificationEnabled: Boolean? = null
    /**
     * One save is on its way at a time; a change made meanwhile is posted, with the latest values,
     * once it ends, so an older save never reaches the server after a newer one.
     */
    var saving = false
    var saveAgain = false
    /**
     * Read once when the presenter is built and refreshed only in onPushSettingsChanged, so a
     * change made in system settings is not seen until a push toggle moves.
     */
    var isPNEnabled = NotificationManagerCompat.from(FCApp.application!!).areNotificationsEnabled()

    override fun onCreateChild(savedInstance: Bundle?) {
        // Show our toggle state
        val campaignEnabled = MyPreferences.isPushCampaignEnabled() && isPNEnabled;
        val activEnabled = MyPreferences.isPushActivityEnabled() && isPNEnabled
        val smsEnabled = MyPreferences.isSMSCampaignEnabled()
        val emailEnabled = MyPreferences.isEmailCampaignEnabled()

        mView.getCampaignSwitch().isChecked = campaignEnabled && isPNEnabled
        mView.getNotificationsSwitch().isChecked = activEnabled && isPNEnabled
        // Saved as stored until a switch moves, so one switch moved alone is saved with the others.
        this.campaignEnabled = MyPreferences.isPushCampaignEnabled()
        this.notificationEnabled = MyPreferences.isPushActivityEnabled()
        this.smsNotificationEnabled = smsEnabled
        this.emailNotificationEnabled = emailEnabled
        mView.getSMSSwitch().isChecked = smsEnabled
        mView.getEmailSwitch().isChecked = emailEnabled
        mView.setMessagesLabel(MyPreferences.getMessagesLabel())

        setVersionNumber()
        // Stays hidden unless the pre-login reply lists at least one footer page.
        mView.setShowAdditionalSettingsLayout(false)
        checkForAdditionalIfno()
        showUpdatePhoneIfNeeded()

        // Only offered when the user belongs to more than one community.
        mView.setShowManageCommunities(MyPreferences.getNumberOfCommunities() > 1)
    }

    override fun getActionBarTitle(): String {
        return mView.baseActivity.getString(R.string.settings)
    }

    /**
     * Displays our version and version code
     */
    private fun setVersionNumber() {
        // For example, version name 2.3.1 and code 45 give "v2.3.1 - 45".
        val versionTxt = "v" + FCApp.getVersionName() + " - " + FCApp.getVersionCode()
        mView.setVersionNumber(versionTxt)
    }

    /**
     * Show our update phone layout if need be
     */
    private fun showUpdatePhoneIfNeeded() {
        // Hidden until the account reply arrives; a failed request leaves it hidden.
        mView.setShowUpdatePhoneLayout(false)
        QualeVioApi.run { QualeVioApi.endpoints.getUserAccount() }.subscribe({ response ->
            if (!response.error && response.data?.isPhoneNumberVisible!!) {
                mView.setShowUpdatePhoneLayout(true)
            } else if (response.data?.isPhoneNumberRequired!!) {
                mView.setShowUpdatePhoneLayout(true)
            }
        }, { error ->
            error.printStackTrace()
        })
    }

    fun onManageCommunitiesClick() {
        val intent = Intent(mView.baseActivity, ManageCommunitiesActivity::class.java)
        mView.baseActivity.startActivity(intent)
    }

    fun checkForAdditionalIfno() {
        QualeVioApi.run { QualeVioApi.endpoints.preLogin() }.subscribe({ response ->
            if (response?.data?.footerPages?.isNotEmpty() == true) {
                mView.setShowAdditionalSettingsLayout(true)
                UserHelper.processPreLoginSettings(response.data!!)
            }
        }, {
            it.printStackTrace()
        })
    }

    /*
        Called when the user attempts to log out of an account, Will display a dialog asking for
        confirmation if they wish to log out
     */
    fun onLogoutClicked() {
        // Disabled so repeated taps can't stack confirmation dialogs; the "No" button or cancelling
        // the dialog turns it back on.
        mView.setEnableLogout(false)
        val builder = AlertDialog.Builder(mView.baseActivity, android.R.style.Theme_Material_Light_Dialog)
        builder.setCancelable(true)
        builder.setOnCancelListener { mView.setEnableLogout(true) }
        builder.setMessage(mView.baseActivity.getString(R.string.log_ou_confirmation))
        builder.setNegativeButton(mView.baseActivity.getString(R.string.no), { dialog, which ->
            dialog.dismiss()
            mView.setEnableLogout(true)
        })
        builder.setPositiveButton(mView.baseActivity.getString(R.string.log_out), { dialog, which -> UserHelper.logoutUser(mView.baseActivity) })
        builder.show()
    }


    /*
        Open up our message center activity
     */
    fun onContactModeratorClicked() {
        val messageCenterActivity = Intent(mView.baseActivity, MessageCenterActivity::class.java)
        mView.baseActivity.startActivity(messageCenterActivity)
    }

    /*
        Start the reset password activity
     */
    fun onResetPasswordClicked() {
        val resetPasswordIntent = Intent(mView.baseActivity, ResetPasswordActivity::class.java)
        // The "action" extra tells the secure update screen which change it is handling.
        resetPasswordIntent.putExtra("action", UpdateAccountSecurelyPresenter.UPDATE_PASSWORD_REQUEST)
        mView.baseActivity.startActivity(resetPasswordIntent)
    }

    /*
        Open up our update email screen
     */
    fun onUpdateEmailClicked() {
        val intent = Intent(mView.baseActivity, UpdateEmailSecurelyActivity::class.java)
        intent.putExtra("action", UpdateAccountSecurelyPresenter.UPDATE_EMAIL_REQUEST)
        mView.baseActivity.startActivity(intent)
    }

    fun onUpdateShippingInformationClicked() {
        val intent = Intent(mView.baseActivity, UserAddressActivity::class.java)
        mView.baseActivity.startActivity(intent)
    }

    /*
        Start our push notification settings screen
     */
    fun onPushNotificationSettingsClicked() {
        val intent = Intent(mView.baseActivity, PushNotificationSettingsActivity::class.java)
        mView.baseActivity.startActivity(intent)
    }

    /*
        Open up additional settings screen
     */
    fun onAdditionalSettingsClicked() {
        val intent = Intent(mView.baseActivity, AdditionalSettingsActivity::class.java)
        mView.baseActivity.startActivity(intent)
    }

    /*
        Start our SMS settings activity
     */
    fun onSMSSettingsClicked() {
        val intent = Intent(mView.baseActivity, SMSNotificationSettingsActivity::class.java)
        mView.baseActivity.startActivity(intent)
    }

    fun onUpdatePhoneClicked() {
        val intent = Intent(mView.baseActivity, UpdatePhoneSecurelyActivity::class.java)
        intent.putExtra("action", UpdateAccountSecurelyPresenter.UPDATE_PHONE_REQUEST)
        mView.baseActivity.startActivity(intent)
    }

    fun goToSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", FCApp.application?.packageName, null)
        intent.data = uri
        // Closes this screen after opening system settings, so the notification state read at
        // construction is not reused by this instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mView.baseActivity.startActivity(intent)
        mView.baseActivity.finish()
    }

    fun checkIfPNEnabled() {
        if (!isPNEnabled) {
            mView.baseActivity.showAlertDialogWithTwoOptions(
                    mView.baseActivity.getString(R.string.push_notifications_os_disabled),
                    mView.baseActivity.getString(R.string.go_to_settings),
                    mView.baseActivity.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which ->
                        goToSettings()
                    },
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // Detach the listeners so turning the switches off doesn't trigger a save
                        mView.getCampaignSwitch().setOnCheckedChangeListener(null)
                        mView.getNotificationsSwitch().setOnCheckedChangeListener(null)
                        // Load switches off
                        mView.getCampaignSwitch().isChecked = false
                        mView.getNotificationsSwitch().isChecked = false
                        // Resume the on change listeners back
                        mView.getNotificationsSwitch().setOnCheckedChangeListener { button, isChecked ->
                            onPushSettingsChanged(isChecked, mView.getCampaignSwitch().isChecked)
                        }
                        mView.getCampaignSwitch().setOnCheckedChangeListener { button, isChecked ->
                            onPushSettingsChanged(mView.getNotificationsSwitch().isChecked, isChecked)
                        }
                    }
            )
        }
    }

    /*
           Called when either push notification toggle is changed
            @param: notificationEnabled -> if the notification toggle is enabled
            @param: campaignEnabled -> If the campaign/promotion toggle is enabled
    */
    fun onPushSettingsChanged(notificationEnabled: Boolean, campaignEnabled: Boolean) {
        // Read again here because the user may have changed the system setting since this screen
        // opened.
        isPNEnabled = NotificationManagerCompat.from(FCApp.application!!).areNotificationsEnabled()
        if (!isPNEnabled) {
            checkIfPNEnabled()
        } else {
            // A push toggle is only recorded while system notifications are on; otherwise the
            // stored values are sent.
            this.campaignEnabled = campaignEnabled
            this.notificationEnabled = notificationEnabled

            // Push preferences are written locally before the request is sent and are kept even if
            // it fails.
            MyPreferences.setPushActivityEnabled(notificationEnabled.toString())
            MyPreferences.setPushCampaignEnabled(campaignEnabled.toString())

            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.PUSH_NOTIFICATION_ACTIVITY).withProperties(EventProperty.getPushNotificationEnabled(notificationEnabled!!)))
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.PUSH_NOTIFICATION_CAMPAIGN).withProperties(EventProperty.getPushNotificationEnabled(campaignEnabled)))
        }
        // Also runs after the disabled dialog is shown; it sends the last recorded values.
        saveSettings()
    }

    /*
        Save the settings
     */
    fun saveSettings() {
        if (smsNotificationEnabled == null || emailNotificationEnabled == null || notificationEnabled == null || campaignEnabled == null) {
            return
        }
        saveAgain = saving
        if (saving) return
        saving = true
        QualeVioApi.endpoints.postSubscriptionSettings(smsNotificationEnabled!!, notificationEnabled!!, campaignEnabled!!, emailNotificationEnabled!!)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    saving = false
                    if (saveAgain) saveSettings()
                }.subscribe({
            // Only SMS and email preferences are stored on success; the push ones were already
            // stored in onPushSettingsChanged.
            MyPreferences.setSMSCampaignEnabled(smsNotificationEnabled.toString())
            MyPreferences.setEmailCampaignEnabled(emailNotificationEnabled.toString())

        }, {
            it.printStackTrace()
        })

    }

    /*
        Called when one of our message settings is changed
     */
    fun onMessageSettingsChanged(smsEnabled: Boolean, emailEnabled: Boolean) {
        this.smsNotificationEnabled = smsEnabled
        this.emailNotificationEnabled = emailEnabled
        saveSettings()
    }

    override fun onApiError(error: String) {
    }

    override fun onReadOnlyAccess() {
    }
}
