/*
 * Leaves commenting mode when the edit text reports a back press, but only if the listener was
 * built with commenting set.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.helper.Logger
import com.cyvotor.android.view.CustomEditText

internal class CommentingModeBackListener(private val isCommenting: Boolean, private val presenter: CommentsPresenter) : CustomEditText.OnBackListener {
    override fun onBackClicked() {
        if (isCommenting) {
            Logger.i(presenter.TAG, "onBackClicked")
            presenter.toggleCommentingMode(false)
        }
    }
}
