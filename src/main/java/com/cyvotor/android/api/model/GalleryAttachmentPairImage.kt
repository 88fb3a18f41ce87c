/*
 * Holds pair attachments behind a getter that never yields null.
 */
package com.cyvotor.android.api.model

class GalleryAttachmentPairImage {
    /**
     * The pair attachments
     */
    var pairAttachments: List<Attachment>? = null
        get() {
            // A null field, even one set to null explicitly, becomes a new empty ArrayList that
            // later reads reuse.
            if (field == null) field = ArrayList()
            return field
        }
}
