/*
 * Places that an SMS campaign can redirect to.
 */
package com.cyvotor.android.api.model

enum class SMSCampaignType {
    ACTIVITY, HOME, COMMUNICATION_SETTING
}
