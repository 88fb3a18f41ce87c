/*
 * Settings kinds that PushNotificationSettings can switch off.
 */
package com.cyvotor.android.api.model

enum class PushNotificationSettingsEnum {
    CAMPAIGN, NOTIFICATION
}
