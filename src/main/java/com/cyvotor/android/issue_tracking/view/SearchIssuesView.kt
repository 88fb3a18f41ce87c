/*
 * Describes an issue search screen that reads the search text and a tickets filter flag, and shows
 * or clears the results.
 */
package com.cyvotor.android.issue_tracking.view

import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.base.view.BaseView

interface SearchIssuesView : BaseView {

    fun setIssues(issues: List<IssueItem>)
    fun getSearchText(): String
    fun clearIssues()
    fun setShowProgressBar(show: Boolean)
    fun isMyTicketsEnabled() : Boolean
}
