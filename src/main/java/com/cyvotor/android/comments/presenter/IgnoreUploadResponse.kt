/*
 * A singleton upload-response callback that does nothing with the response it receives.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.UploadApiResponse

object IgnoreUploadResponse : (UploadApiResponse) -> Unit {
    override fun invoke(response: UploadApiResponse) {
        // Ignore response
    }
}
