package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.PrepareVideoUpload

import java.io.File

import rx.Observable

/**
 * Prepares a file to be uploaded and returns a [PrepareVideoUpload]
 * */
internal class PrepareVideoUploadMapper(private val commentId: String) : (File) -> Observable<PrepareVideoUpload> {
    override fun invoke(file: File): Observable<PrepareVideoUpload> {
        // Sends the file's name and size in bytes, attached to this comment id under type
        // "Comment".
        return QualeVioApi.endpoints.prepareVideoUpload("Comment", commentId, file.name, file.length())
    }
}
