/*
 * Holds a list of attachments beside a separate total count, and is Serializable with a fixed
 * serialVersionUID.
 */
package com.cyvotor.android.api.model

import java.io.Serializable

class Attachments : Serializable {

    var attachments: List<Attachment>? = null
    var totalAttachmentsCount = 0

    companion object {
        private const val serialVersionUID = 1L
    }
}
