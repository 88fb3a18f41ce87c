/*
 * Names three file states: deleted, still processing, or completed.
 */
package com.cyvotor.android.api.model

enum class FileStatus {
    DELETED,
    PROCESSING,
    COMPLETED
}
