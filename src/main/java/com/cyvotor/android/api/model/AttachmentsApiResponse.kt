/*
 * Holds a nullable list of attachments and, unlike Attachments, no total count.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class AttachmentsApiResponse {
    var attachments: ArrayList<Attachment>? = null
}
