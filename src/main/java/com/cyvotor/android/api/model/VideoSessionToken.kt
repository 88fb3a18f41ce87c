package com.cyvotor.android.api.model

class VideoSessionToken {

    /**
     * Returns message for the end of a session
     * */
    var sessionEndMessage: String? = null

    /**
     * Returns session token
     * */
    var token: String? = null

    /**
     * Returns video room's name
     * */
    var roomName: String? = null

    /**
     * Returns Interview Time slot Id
     * */
    var interviewTimeSlotId: String? = null

    /**
     * Stored as a String, not a Boolean, so compare its text; null when unset.
     */
    var moderator: String? = null

    /**
     * Returns the group size
     * */
    var groupSize: Int = 0

}
