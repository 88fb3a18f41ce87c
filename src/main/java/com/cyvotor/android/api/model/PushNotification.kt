/*
 * Fields of one incoming push message: its text, push and campaign kinds, community and content
 * ids, nested notification data, and a Twillio token and room. Every field is nullable or defaults
 * to null, so a message may fill only some of them.
 */
package com.cyvotor.android.api.model

class PushNotification() {
    var title: String? = null
    var body: String? = null
    var pushType: PushType? = null
    var campaignType: PushCampaignType? = null
    var communityId: String? = null
    var contentId: String? = null
    var campaignId: Int? = null
    var notificationData: NotificationBean? = null
    var twillioToken: String? = null
    var twillioRoom: String? = null
}
