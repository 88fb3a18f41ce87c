/*
 * Holds a listing summary of one content item. Its counts, ratings and dates are nullable strings
 * rather than numbers, and it adds flags for new content, comments, attachments and polls. Unlike
 * Content, contentVotingType is a plain string and is not checked against ContentVotingType.
 */
package com.cyvotor.android.api.model

class ContentCategory {
    var id: String? = null
    var title: String? = null
    var name: String? = null
    var category: NameId? = null
    var description: String? = null
    /**
     * Strings here must be parsed before any arithmetic or sorting, and null means unset.
     */
    var ratingCount: String? = null
    var averageRating: String? = null
    var viewCount: String? = null
    var likeCount: String? = null
    var commentCount: String? = null
    var attachmentCount: String? = null
    var lastActivity: String? = null
    var postDate: String? = null
    var isArchived = false
    var widgetCover: String? = null
    var tags: String? = null
    var indicationColor: String? = null
    var topics: ArrayList<NameId>? = null
    var isHasActionPoints = false
     var author: Author? = null
    var isHasFollowed = false
    var contentVotingType: String? = null
    var isNewContent = false
    var isNewComment = false
    var isNewAttachment = false
    var isCompletedPoll = false
    var isNewPoll = false
    var widgetBlurb: String? = null
}
