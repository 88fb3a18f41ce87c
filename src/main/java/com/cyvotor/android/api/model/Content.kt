/*
 * Holds one content item as a mutable record: counts, text, category and topics, author, voting
 * and rating settings, geolocation settings and the viewer's own state such as liked, rated,
 * followed or flagged. Every field starts at zero, false or null until something assigns it. One
 * method derives a yes-or-no answer from geoLocationMap.
 */
package com.cyvotor.android.api.model

import org.json.JSONArray

class Content : BaseModel() {
    var contentId = 0
    var viewCount = 0
    var commentCount = 0
    var likeCount = 0
    var description: String? = null
    var title: String? = null
    var category: NameId? = null
    var topics: ArrayList<NameId>? = null
    /**
     * Kept as a raw org.json array, so readers must pull entries out themselves instead of getting
     * a model type.
     */
    var hyperItems: JSONArray? = null
    var isHasComments = false
    var isHasActionPoints = false
    var attachToCommentsEnabled = false
    var attachToContentEnabled = false
    /**
     * Null means no voting type has been set, which differs from the explicit DISABLED value.
     */
    var contentVotingType: ContentVotingType? = null
    var postDate: Long = 0
    var lastActivity: Long = 0
    var isArchived = false
    var ratingCount = 0
    var averageRating = 0.0
    var tagAttachmentEnabled = false
    var hasSurveys = false
    var id = 0
    var fileUrl: String? = null
    var downloadUrl: String? = null
    var thumbnailUrl: String? = null
    var fileType: String? = null
    var instructions: String? = null
    var widgetBlurb: String? = null
    var widgetCover: String? = null
    var tags: String? = null
    var shareableSocialNetworks: List<String>? = null
    var isLiked = false
    var isRated = false
    var ratedScore = 0
    var isFollowed = false
    var commentingEnabled = false
    var isFlagged = false
    var isFlaggingEnabled = false
    var author: Author? = null
    var user: Author? = null
    var attachmentCount = 0
    var attachmentVotingType: String? = null
    var points: Int? = null
    var geoLocationMap: GeoLocationMap? = null
    var isAllowAttachmentDownload = false
    var hasAttachedFiles = false
    var type: ActivityType? = null
    /**
     * A nullable Boolean, so it has three states: null when unset, true or false once assigned.
     */
    var showComments: Boolean? = null
    var contentLandingDisabled = false


    var descriptionHyperMessage: DescriptionBocks? = null
    var message: String? = null

    /**
     * Returns true only when geoLocationMap is non-null and its geoLocationEnabled flag is true. A
     * null map gives false.
     */
    fun isGeoLocationEnabled(): Boolean {
        if (geoLocationMap !== null && geoLocationMap?.geoLocationEnabled!!) {
            return true
        }
        return false
    }

    var messageDisqualified: String? = null
    var showSurveyDisqualifiedModal: Boolean? = null
    /**
     * These two are nullable but start as false rather than null.
     */
    var isPrivateCommentsAllowed: Boolean? = false
    var isPrivateCommentsForced: Boolean? = false
}
