/*
 * Describes an issue list screen: its RecyclerView, an adapter that may be null, a progress toggle
 * and the issue items.
 */
package com.cyvotor.android.issue_tracking.view

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.issue_tracking.adapter.IssuesAdapter

interface IssuesView {
    fun getList() : RecyclerView
    val issuesAdapter: IssuesAdapter?
    fun setShowProgressBar(show: Boolean)
    fun setIssues(issues: List<IssueItem>)
}
