package com.cyvotor.android.api.model

/**
 * Whether a video session can be joined. isReady reads the same flag as ready.
 */
class VideoSessionReady {
    var ready = false
    val isReady: Boolean
        get() = ready
    var isFull = false
    var showSnackMessage = false
    var errorType: String? = null
    var errorTitle: String? = null
    var errorDescription: String? = null
}
