package com.cyvotor.android.api.model

/**
 * This class defines a Topic and its details
 */
class Topic {
    /**
     * Returns Topic ID
     * */
    var id: String? = null

    /**
     * Returns Topic description
     * */
    var description: String? = null

    /**
     * Returns Topic name (title)
     * */
    var name: String? = null

    /**
     * Returns Topic priority
     * */
    var priority: Int = 0

    /**
     * Returns the date of the topic publishing
     * */
    var publishedDate: String? = null

    /**
     * Returns Topic rating average
     * */
    var averageRating: String? = null

    /**
     * Returns Topic like count
     * */
    var likeCount: String? = null

    /**
     * Returns Topic's post count
     * */
    var contentCount: String? = null

    /**
     * Returns Topic post's attachment count
     * */
    var attachmentCount: String? = null

    /**
     * Returns Topic rating by the users count
     * */
    var ratingCount: String? = null

    /**
     * Returns how many times a topic's post is viewed
     * */
    var viewCount: String? = null

    /**
     * Returns how many times a Topic's post is commented
     * */
    var commentCount: String? = null

    /**
     * Returns the latest activity date on a Topic's post
     * */
    var lastActivity: String? = null

    /**
     * Returns if the topic is a category
     * */
    var isCategory: Boolean = false
    /**
     * Returns if the topic is an announcement
     * */
    var isAnnouncement: Boolean = false

    /**
     * Returns if the topic belongs to the user's own activity
     * */
    var isMyActivity: Boolean = false
}
