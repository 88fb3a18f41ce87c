package com.cyvotor.android.api.model

/**
 * All counts and the rating here are Strings, not numbers, and may be null; parse them before
 * comparing or adding.
 */
class UserContent {
    /**
     * returns average rating of a UserContent
     * */
    var averageRating: String? = null

    /**
     * returns how many times content is liked by the users
     * */
    var likeCount: String? = null

    /**
     * Returns instructions of the User Content
     * */
    var instructions: String? = null

    /**
     * An empty list and a null list are distinct states; check both.
     */
    var contents: ArrayList<ContentBean>? = null

    /**
     * returns User Content Rating Count
     * */
    var ratingCount: String? = null

    /**
     * returns User Content post count
     * */
    var contentCount: String? = null

    /**
     * welcomeTitle and welcomeMessage are separate nullable fields; either may be set without the
     * other.
     */
    var welcomeTitle: String? = null

    /**
     * returns User Content attachment count
     * */
    var attachmentCount: String? = null

    /**
     * returns User Content comment count
     * */
    var commentCount: String? = null

    /**
     * returns User Content type
     * */
    var type: String? = null

    /**
     * returns the User Content id
     * */
    var id: String? = null

    /**
     * returns User Content's latest activity date
     * */
    var lastActivity: String? = null

    /**
     * Returns User Content title
     * */
    var title: String? = null

    /**
     * returns User Content description
     * */
    var description: String? = null

    /**
     * returns the User Content button text
     * */
    var buttonLabel: String? = null

    /**
     * returns how many times the user content post is viewed
     * */
    var viewCount: String? = null

    var welcomeMessage: String? = null

    /**
     * returns if the user content is followed
     * true: if it is followed
     * false: if it is not followed
     * */
    var isFollowed: Boolean =  false

    /**
     * Returns content voting type of a User Content
     * */
    var contentVotingType: String? = null
}
