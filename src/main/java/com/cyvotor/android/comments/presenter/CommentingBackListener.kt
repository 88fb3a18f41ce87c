/*
 * Reacts to a back press in the edit text by asking the presenter to leave commenting mode.
 */
package com.cyvotor.android.comments.presenter

import com.cyvotor.android.helper.Logger
import com.cyvotor.android.view.CustomEditText

/**
 * Listens if the back button is pressed in the edittext
 * */
class CommentingBackListener internal constructor(private val isCommenting: Boolean, private val presenter: OldCommentsPresenter) :
        CustomEditText.OnBackListener {
    override fun onBackClicked() {
        // The flag is fixed at construction, so a listener built with false ignores every back
        // press.
        if (isCommenting) {
            Logger.i(presenter.TAG, "onBackClicked")
            presenter.toggleCommentingMode(false)
        }
    }
}
