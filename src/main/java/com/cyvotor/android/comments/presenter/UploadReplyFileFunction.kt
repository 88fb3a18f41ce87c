/*
 * Builds the upload request for one file attached to a reply comment. The shared counter advances
 * per invocation, so files must be mapped in the order they should be numbered.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.RequestBodyHelper
import java.io.File
import kotlin.jvm.internal.Ref
import rx.Observable

class UploadReplyFileFunction(
        private val comment: Ref.ObjectRef<Comment?>,
        private val files: Ref.ObjectRef<ArrayList<File>>,
        private val index: Ref.IntRef
) : (File) -> Observable<UploadApiResponse> {

    override fun invoke(file: File): Observable<UploadApiResponse> {
        // The id comes from the reference at call time; if no comment has been stored yet, the id
        // text becomes "null".
        val contentIdBody = RequestBodyHelper.constructResponseBodyParameter(comment.element?.id.toString())
        val sourceIdBody = RequestBodyHelper.constructResponseBodyParameter("Comment")

        val part = AttachmentsHelper.convertFileToMultiPartWithFileIndex(files.element.size, index.element, file, "file")
        // Incrementing after building the part gives the first file position 0; with two files,
        // the second call sees 1 and leaves the counter at 2.
        index.element++
        return QualeVioApi.endpoints.uploadFile(sourceIdBody, contentIdBody, part)
    }
}
