/*
 * Describes the form for creating or editing an issue. Each field has a setter to fill it and an
 * enable flag to lock it. Getters read back the title, description, chosen type and chosen
 * priority. It also exposes the attachment presenter and the URL field.
 */
package com.cyvotor.android.issue_tracking.view

import android.widget.EditText

import com.cyvotor.android.api.model.IssueTypeWrapper
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.base.view.BaseView

interface PostIssueView : BaseView {
    fun setEnableUrl(enable: Boolean)
    fun setIssueTypes(types: List<IssueTypeWrapper>)
    fun setType(type: IssueTypeWrapper?)
    fun setEnableIssueTypeSpinner(enable: Boolean)
    fun setShowPriorityScore(show: Boolean)
    fun setPriorityScoreTypes(types: List<String>)
    fun setPriorityScoreLabel(label: String)
    fun setEnableDescription(enable: Boolean)
    fun setEnablePrioritySpinner(enable: Boolean)
    fun setDescription(description: String?)
    fun setEnableTitle(enable: Boolean)
    fun setPriority(priority: String)
    fun getAttachmentPresenter(): AttachmentsPresenter
    fun setIssueTitle(title: String)
    fun removeAttachments()
    fun getIssueTitle(): String
    /**
     * The two selection getters return nullable values, so callers must handle null before using
     * the type or priority.
     */
    fun getSelectedIssueType(): IssueTypeWrapper?
    fun getSelectedPriority(): String?
    fun getDescription(): String
    /**
     * Returns the EditText widget itself rather than its text, so callers read or change the URL
     * field directly.
     */
    fun getURLEditText(): EditText
    fun setShowURLEditText(show: Boolean)
    fun setShowAttachmentsView(show: Boolean)
}
