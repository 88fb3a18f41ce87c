/*
 * Exposes the push notification and campaign switches so a presenter can read and set them
 * directly.
 */
package com.cyvotor.android.profile.view

import android.widget.Switch

import com.cyvotor.android.base.view.BaseView

interface PushNotificationSettingsView : BaseView {
    val notificationsSwitch : Switch
    val campaignSwitch : Switch
}
