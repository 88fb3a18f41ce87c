/*
 * Turns one file into an upload request tied to the current comment. The comment reference and the
 * position counter are shared with the caller, so consecutive invocations number their files in
 * order.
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

class UploadActivityFileFunction(
        private val comment: Ref.ObjectRef<Comment?>,
        private val files: Ref.ObjectRef<ArrayList<File>>,
        private val index: Ref.IntRef
) : (File) -> Observable<UploadApiResponse> {

    override fun invoke(file: File): Observable<UploadApiResponse> {
        // The comment id is read now, so invoke must run after the posted comment has been stored
        // in the reference.
        val contentIdBody = RequestBodyHelper.constructResponseBodyParameter(comment.element?.id.toString())
        val sourceIdBody = RequestBodyHelper.constructResponseBodyParameter("Comment")

        val part = AttachmentsHelper.convertFileToMultiPartWithFileIndex(files.element.size, index.element, file, "file")
        // The counter advances when the request is built, not when it runs: three files mapped in
        // turn use positions 0, 1 and 2, each against a total of 3.
        index.element++
        return QualeVioApi.endpoints.uploadFile(sourceIdBody, contentIdBody, part)
    }
}
