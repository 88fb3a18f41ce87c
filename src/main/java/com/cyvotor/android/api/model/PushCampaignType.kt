/*
 * Kinds of campaign a push notification can carry.
 */
package com.cyvotor.android.api.model

enum class PushCampaignType {
    NEW_ACTIVITY, REWARDS, NOTIFICATION
}
