/*
 * Target of an SMS campaign: the user, the redirect action and the content and community ids.
 */
package com.cyvotor.android.api.model

class SMSCampaign() {
    var userId: String? = null
    var redirectAction: SMSCampaignType? = null
    var modContentId: String? = null
    var communityId: String? = null
}
