/*
 * Wraps the single attachment returned by an attachment request.
 */
package com.cyvotor.android.api.model

class AttachmentApiResponse {

    var contentAttachment: Attachment? = null
}
