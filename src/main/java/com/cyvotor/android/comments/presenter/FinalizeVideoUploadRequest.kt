/*
 * Builds the call that marks one prepared video upload as succeeded or failed, after first posting
 * an upload progress event on the bus.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.PrepareVideoUpload
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.BusProvider

import java.io.File

import kotlin.jvm.internal.Ref

import rx.Observable

internal class FinalizeVideoUploadRequest(private val files: List<File>,
                                         private val totalFiles: Int,
                                         private val index: Ref.IntRef,
                                         private val upload: PrepareVideoUpload,
                                         private val isUploaded: Boolean)
    : Function0<Observable<ApiResponse<Any>>> {
    override fun invoke(): Observable<ApiResponse<Any>> {
        // Numbering continues after the earlier files: with 2 videos, totalFiles 3 and index 0,
        // the event gets 5 and 3, and index becomes 1 for the next video.
        BusProvider.post(UploadFileEvent(files.size + totalFiles,
                index.element++ + totalFiles,
                100))
        return QualeVioApi.getEndpoints().finalizeVideoUpload(uploadedFileId = "${upload.uploadedFile?.id}",
                uploadSucceeded = isUploaded)
    }
}
