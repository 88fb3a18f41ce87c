/*
 * Opt-in flags for each channel; each is nullable, so a flag can be absent rather than false.
 */
package com.cyvotor.android.api.model

class PushSettings {
    var campaignEnabled: Boolean? = null
    var notificationEnabled: Boolean? = null
    var smsCampaignEnabled: Boolean? = null
    var emailCampaignEnabled: Boolean? = null
}
