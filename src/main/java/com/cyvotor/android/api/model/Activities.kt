package com.cyvotor.android.api.model

import java.util.ArrayList

/**
 * Defines all user authored content.
 *
 */
class Activities {
    var activities: ArrayList<NotificationBean>? = null
    var stats: ActivitiesStat? = null
    /**
     * Separate from the activities list. It is 0, not null, when omitted.
     */
    var totalActivitiesCount: Int = 0
}
