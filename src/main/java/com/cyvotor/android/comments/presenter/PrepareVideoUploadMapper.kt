package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.QualeVioApiEndpoints
import com.cyvotor.android.api.model.PrepareVideoUpload

import java.io.File

import rx.Observable

// Prepares the upload of a video file as an attachment of the given comment
internal class PrepareVideoUploadMapper(private val commentId: String): Function1<File, Observable<PrepareVideoUpload>> {
    /**
     * Registers the file against object type "Comment" and this comment id. The size is read when
     * the mapper runs and is 0 for a missing file.
     */
    override fun invoke(file: File): Observable<PrepareVideoUpload> =
            QualeVioApi.getEndpoints().prepareVideoUpload(content = "Comment",
                    referenceId = commentId,
                    originalName = file.name,
                    totalBytes = file.length())
}
