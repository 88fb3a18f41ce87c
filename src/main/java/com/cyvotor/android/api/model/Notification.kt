/*
 * Pairs two nullable NotificationBean lists with a count that starts at zero.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class Notification {

    var notifications: ArrayList<NotificationBean>? = null
    var activities: ArrayList<NotificationBean>? = null
    var notificationsCount: Int = 0
}
