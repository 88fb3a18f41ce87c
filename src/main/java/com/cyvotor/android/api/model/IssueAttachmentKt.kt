@file:JvmName("IssueAttachmentKt")

package com.cyvotor.android.api.model

/**
 * Copies only URL, type and thumbnail; every other Attachment field keeps its default.
 */
fun IssueAttachment.toAttachment():Attachment {
    val attachment = Attachment()
    attachment.fileUrl = fileUrl
    attachment.type = fileType
    attachment.thumbnailUrl = thumbnailUrl
    return attachment
}
