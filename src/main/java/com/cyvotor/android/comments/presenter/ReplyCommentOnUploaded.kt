/*
 * Success callback for each reply attachment upload that only logs; the upload response is not
 * read.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.helper.Logger

internal class ReplyCommentOnUploaded(private val presenter: CommentsPresenter) : (UploadApiResponse) -> Unit {
    override fun invoke(response: UploadApiResponse) {
        Logger.i(presenter.TAG, "Uploading Image For Reply Comment")
    }
}
