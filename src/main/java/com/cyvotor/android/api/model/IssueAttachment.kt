/*
 * Describes a file attached to an issue and converts it into the general Attachment model.
 */
package com.cyvotor.android.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Jackson skips unknown JSON properties here instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class IssueAttachment {
    var fileUrl: String? = null
    var fileType: FileType? = null
    var thumbnailUrl: String? = null
}

/**
 * Builds a new Attachment that takes fileUrl and thumbnailUrl directly and stores fileType in its
 * type field; no other Attachment field is set here.
 */
fun IssueAttachment.toAttachment():Attachment {
    val attachment = Attachment()
    attachment.fileUrl = fileUrl
    attachment.type = fileType
    attachment.thumbnailUrl = thumbnailUrl
    return attachment
}
