package com.cyvotor.android.comments.view

import android.text.Spanned
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.view.CustomEditText

import java.io.File
import java.util.ArrayList

/**
 * Contract for the comments screen: setters toggle text and visibility, getters expose widgets,
 * and the callbacks below apply adapter changes.
 */
interface CommentsView : BaseView {

    // setter
    fun setViewText(text: String)

    fun setCommentsHeaderTitle(text: String)

    fun setEnableCommentsButton(shouldEnable: Boolean)

    fun setEnableCommentsDarkTheme(shouldEnable: Boolean)

    /**
     * Overloaded with a Spanned variant below; Kotlin picks the overload by argument type, and a
     * String is not a Spanned, so plain strings always land here.
     */
    fun setCommentEditText(id: String)

    fun setCommentEditText(spanned: Spanned)

    fun setShowCommentsCount(shouldShowCount: Boolean)

    fun setShowLoadingComments(shouldShow: Boolean)

    fun setShowPostingLayout(shouldShow: Boolean)

    fun setShowPostCommentAttachmentView(shouldShow: Boolean)

    fun setShowSendProgressBar(shouldShow: Boolean)

    fun setShowViewActivityLayout(shouldShow: Boolean)

    fun setShowReplyingToLayout(shouldShow: Boolean)

    fun setEmptyViewText(emptyViewText: String)

    fun setShowEmptyView(shouldShow: Boolean)

    fun setShowSendButton(shouldShow: Boolean)

    fun setShowDimView(shouldShow: Boolean)

    fun setReplyTextColor(@ColorInt color: Int)

    fun setReplyingToLayoutBackgroundColor(@ColorInt color: Int)

    // normal getter
    fun getCommentsAdapter(): CommentsAdapter?

    /**
     * Nullable, so callers must handle a missing edit text.
     */
    fun getEditText(): CustomEditText?

    fun getExpandIcon(): ImageView?

    fun getCancelReplyTextView(): TextView?

    fun getReplyToTextView(): TextView?

    fun getLockIcon(): ImageView?

    fun getCommentsRecyclerView(): RecyclerView?

    fun getNestedScrollView(): NestedScrollView?

    // collection getter
    fun getComments(): ArrayList<Comment>

    // adapter
    fun scrollToPosition(position: Int)

    // view

    /**
     * Add a comment to the adapter
     * @param comment Comment
     */
    fun addComment(comment: Comment)

    /**
     * Called with the comments loaded for the given id
     * @param id String
     * @param loadedComments ArrayList<Comment>
     */
    fun onCommentsLoaded(id: String?, loadedComments: ArrayList<Comment>)

    /**
     * Update comment in adapter
     * @param comment Comment
     */
    fun updateComment(comment: Comment)

    /**
     * Called after a comment has been posted
     */
    fun onCommentPosted()

    /**
     * Add an attachment view for the file
     * @param file File
     */
    fun addAttachmentView(file: File)

    /**
     * Remove all attachments
     */
    fun removeAttachments()

    /**
     * Clear all comments from the adapter
     */
    fun clearComments()

    /**
     * Clear all attachments
     */
    fun clearAttachments()
}
