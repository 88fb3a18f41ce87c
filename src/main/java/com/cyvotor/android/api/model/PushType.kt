/*
 * Whether a push belongs to a campaign or is a plain notification.
 */
package com.cyvotor.android.api.model

enum class PushType {
    CAMPAIGN, NOTIFICATION
}
