/*
 * One toggle that disables pushes of the given settings kind; it defaults to enabled.
 */
package com.cyvotor.android.api.model

class PushNotificationSettings {
    var notificationType: PushNotificationSettingsEnum? = null
    var disable: Boolean = false
}
