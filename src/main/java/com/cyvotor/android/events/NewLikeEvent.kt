package com.cyvotor.android.events

/**
 * Event to update after a new like of the user is detected.
 * @param activityId id of the activity whose like count changed.
 * @param count new count to be stored.
 */
class NewLikeEvent(activityId: String, count: Int) {

    /**
     * These defaults are overwritten in init, so they never outlast construction.
     */
    var count = 0
    var activityId = ""

    init {
        this.count = count
        this.activityId = activityId
    }
}
