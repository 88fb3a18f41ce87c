/*
 * Serializable model for a file attached to content, holding file data, uploader, status and
 * social counters such as comments, likes and ratings. Jackson ignores unknown JSON properties
 * when reading it. The two Rx subscriptions are transient, so Java serialization leaves them out.
 */
package com.cyvotor.android.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import rx.Subscription
import java.io.Serializable

/**
 * Defines properties of content within a page
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Attachment : Serializable {

    var tags: String? = null

    var id: Int = 0
    var description: String? = null
    var title: String? = null
    var contentId: String? = null
    var user: Author? = null
    var type: FileType? = null
    var fileUrl: String? = null
    var thumbnailUrl: String? = null
    var pageNo: Int = 0
    var fileStatus: FileStatus? = null
    var status: UploadStatus? = null

    var commentCount: Int = 0
    var likeCount: Int? = null
    var commentingEnabled: Boolean = false
    var ratedScore: Int = 0
    var isRated: Boolean = false
    var isLiked: Boolean = false
    var isFlagged: Boolean = false
    var flaggingEnabled: Boolean = false

    var attachmentVotingType: ContentVotingType? = null
    @Transient var commentSubscription: Subscription? = null
    @Transient var attachmentSubscription: Subscription? = null

    var isDummyAttachment: Boolean = false

    /**
     * Sets the dummy flag and returns this same object, so the call can be chained where an
     * attachment is created.
     */
    fun asDummyAttachment(): Attachment {
        isDummyAttachment = true
        return this
    }

}
