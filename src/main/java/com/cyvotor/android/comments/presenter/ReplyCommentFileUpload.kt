/*
 * Turns one reply attachment into an upload request, tied to the comment in a shared holder and
 * tagged with the type "Comment". The index holder is shared across calls and advanced after each
 * part is built, so mapping three files in order gives indexes 0, 1 and 2, each against a total of
 * files.size.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.RequestBodyHelper
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.RequestBody
import rx.Observable

internal class ReplyCommentFileUpload(private val comment: Ref.ObjectRef<Comment?>, private val files: ArrayList<File>, private val index: Ref.IntRef) : (File) -> Observable<UploadApiResponse> {
    override fun invoke(it: File): Observable<UploadApiResponse> {
        // The comment id is read on every call, so the holder has to be filled before the files
        // are mapped. A null comment yields "null".
        val responseBodyParameter : RequestBody = RequestBodyHelper.constructResponseBodyParameter(comment.element?.id.toString())
        val typeBodyParameter = RequestBodyHelper.constructResponseBodyParameter("Comment")
        val requestFile = AttachmentsHelper.convertFileToMultiPartWithFileIndex(files.size, index.element,
                it,
                "file")
        ++index.element
        return QualeVioApi.endpoints.uploadFile(typeBodyParameter, responseBodyParameter, requestFile)
    }
}
