package com.cyvotor.android.api.model

/**
 * A video-session or event slot. startTime is epoch milliseconds, duration is in minutes and
 * location is the link of an external event.
 */
class TimeSlot {
    var id: String? = null
    var startTime: Long? = null
    var duration: Long? = null
    var status: AvailableDateTimeStatus? = null
    var location: String? = null
}
