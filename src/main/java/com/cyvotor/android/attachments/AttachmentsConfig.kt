/*
 * Holds switches for attachment sources and multi-upload, each enabled by default.
 */
package com.cyvotor.android.attachments

class AttachmentsConfig {
    var enableTakingImages: Boolean = true
    var enableloadingPhotos: Boolean = true

    var enableloadingVideos: Boolean = true
    var enableloadingDocs: Boolean = true

    var enableTakingVideos: Boolean = true
    var enableMultiUpload: Boolean = true

    companion object {
        /**
         * Returns a new object on each call, so changed flags are not shared.
         */
        fun getInstance(): AttachmentsConfig {
            return AttachmentsConfig()
        }
    }
}
