/*
 * Two upload states; PENDING is declared first, so its ordinal is zero.
 */
package com.cyvotor.android.api.model

enum class UploadStatus {
    PENDING,
    COMPLETED
}
