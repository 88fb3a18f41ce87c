package com.cyvotor.android.events

import com.cyvotor.android.api.model.Content

/**
 * Event to update after a new post of the user is detected.
 * @param activityId id of the activity whose [Content] is being changed.
 * @param content new [Content] to be showed.
 */
class NewUserPostEvent(activityId: String, content: Content) {

    /**
     * Has no initializer, so the init block below must assign it before construction ends.
     */
    var content: Content
    var activityId = ""

    init {
        this.content = content
        this.activityId = activityId
    }
}
