/*
 * Receives the result of each file upload for a reply comment and only logs it; the response
 * content is never read.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.helper.Logger

/**
 *
 * Logs each uploaded file of the reply comment
 * */
internal class ReplyCommentUploadHandler(private val presenter: OldCommentsPresenter) : (UploadApiResponse) -> Unit {
    override fun invoke(response: UploadApiResponse) {
        Logger.i(presenter.TAG, "Uploading Image For Reply Comment")
    }
}
