/*
 * Holds counts of new notifications, announcements and messages; each may be null.
 */
package com.cyvotor.android.api.model

class Alert {

    var newNotificationsCount: Int? = null
    var newAnnouncementsCount: Int? = null
    var newMessagesCount: Int? = null
}
