/*
 * Carries string fields named like upload form inputs, with a resulting Attachment and a bucket
 * URL. error is nullable but starts as false.
 */
package com.cyvotor.android.api.model

class PrepareVideoUpload {

    var expiration: String? = null
    var bucket: String? = null
    var s3AccessKey: String? = null
    var acl: String? = null
    var successActionStatus: String? = null
    var signature: String? = null
    var key: String? = null
    var algorithm: String? = null
    var credential: String? = null
    var policy: String? = null

    var uploadedFile: Attachment? = null
    var s3BucketUrl: String? = null

    var error: Boolean? = false
}
