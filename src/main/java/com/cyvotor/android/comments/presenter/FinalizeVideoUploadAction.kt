/*
 * Builds the request that finalizes one prepared video upload, after posting upload progress on
 * the event bus and advancing a counter held by reference so the caller sees each step.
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

/**
 * Finalize the video upload of this [PrepareVideoUpload]
 * */
internal class FinalizeVideoUploadAction(private val files: List< File>, private val totalFiles: Int,
                                         private val index: Ref.IntRef, private val upload: PrepareVideoUpload,
                                         private val isUploaded: Boolean) : () -> Observable<ApiResponse<Any>> {
    override fun invoke(): Observable<ApiResponse<Any>> {
        // Counts are offset by totalFiles, so with 2 files here and totalFiles 3, the first call
        // reports position 3 of 5 at 100.
        BusProvider.post(UploadFileEvent(files.size + totalFiles, index.element + totalFiles, 100))
        // The increment must follow the post so the next call reports the next position.
        ++index.element
        return QualeVioApi.endpoints.finalizeVideoUpload(upload.uploadedFile?.id.toString(), isUploaded)
    }
}
