package com.cyvotor.android.events

/**
 * Upload progress of one file.
 * @param index zero-based index of the file being uploaded, out of totalFiles.
 * @param progress percentage, 0 to 100.
 */
class UploadFileEvent(val totalFiles: Int, val index: Int, val progress: Int)
