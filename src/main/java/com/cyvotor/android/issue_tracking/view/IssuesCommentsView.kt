/*
 * Lets a presenter drive a comment section: the header, the empty state, the input text, and the
 * send button or its progress bar. It also adds or updates single comments. Title, text and
 * comment parameters all accept null.
 */
package com.cyvotor.android.issue_tracking.view

import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.base.view.BaseView

interface IssuesCommentsView : BaseView {
    fun setCommentsHeaderTitle(title: String?)
    fun setEnableCommentsButton(enable: Boolean)
    fun setShowEmptyView(show: Boolean)
    fun setCommentEditText(text: String?)
    fun addComment(comment: Comment?)
    fun onCommentPosted()
    fun setShowSendButton(show: Boolean)
    fun setShowSendProgressBar(show: Boolean)
    fun updateComment(comment: Comment?)
    fun removeAttachments()
}
