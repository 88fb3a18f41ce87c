/*
 * Declares what a presenter can call on an issue's detail screen. Setters push the issue's text
 * fields, votes, status, attachments and comments into the view and switch its sections on or off.
 * Getters hand back the scroll container, the comment list and its adapter, the comment input
 * field, and the presenters for comments and attachments. No call order is set here.
 */
package com.cyvotor.android.issue_tracking.view

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.Issue
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.issue_tracking.adapter.IssueCommentsAdapter
import com.cyvotor.android.issue_tracking.presenter.IssuesCommentsPresenter
import com.cyvotor.android.view.CustomEditText

interface IssueDetailsView : BaseView {

    fun getNestedScrollView(): NestedScrollView
    fun setTitle(title: String)
    fun setAuthor(author: String)
    fun setDate(text: String)
    fun setDescription(description: String)
    fun setAlias(issue: Issue)
    /**
     * Takes the marker color as a String, while setStatusColor takes an Int, so callers supply the
     * two colors in different forms.
     */
    fun setMarkerColor(color: String)
    fun setIssueType(type: String)
    fun setPriorityScore(value: String)
    fun setComments(comments: List<Comment>)
    fun setCommentsTitle(title: String)
    fun setEnableVoting(enable: Boolean)
    fun setUpVotesCount(count: Int)
    fun setDownVotesCount(count: Int)
    fun setShowEditMenu(show: Boolean)
    fun setShowArchiveView(show: Boolean)
    fun setStatusText(text: String)
    fun setStatusColor(color: Int)
    fun setShowLoadingComments(show: Boolean)
    fun setAttachments(attachments: List<Attachment>)
    fun setShowNoComments(show: Boolean)
    fun setShowPostComment(show: Boolean)
    fun setURL(link: String)
    fun setShowAddAttachmentsView(show: Boolean)
    fun setShowAttachmentsView(show: Boolean)
    fun setShowURLLayout(show: Boolean)
    fun getCommentsAdapter(): IssueCommentsAdapter
    fun getListComments(): RecyclerView
    /**
     * The presenters for comments and attachments are reached through the view, so a caller
     * holding only this interface can still use them.
     */
    fun getCommentsPresenter(): IssuesCommentsPresenter
    fun getEditText(): CustomEditText
    fun getAttachmentsPresenter(): AttachmentsPresenter
}
