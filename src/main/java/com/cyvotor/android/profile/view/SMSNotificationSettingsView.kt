/*
 * Exposes the single SMS notification switch for a presenter to read and set.
 */
package com.cyvotor.android.profile.view

import android.widget.Switch

import com.cyvotor.android.base.view.BaseView

interface SMSNotificationSettingsView : BaseView {
    val notificationsSwitch : Switch
}
