/*
 * Describes a project's detail screen: cover image, title, description text and blocks, tabs,
 * issue list, progress and empty-state toggles. It also exposes the host activity and the
 * issue-types adapter.
 */
package com.cyvotor.android.issue_tracking.view

import android.app.Activity

import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.issue_tracking.adapter.IssuesTypesAdapter

import java.util.ArrayList

interface ProjectDetailsView {

    val activity: Activity
    fun setCoverImage(url: String)
    fun setTitle(title: String)
    fun initializeTabs()
    fun setIssues(issues: List<IssueItem>)
    fun setShowProgress(show: Boolean)
    fun setEnablePostIssue(enabled: Boolean)
    /**
     * Requires a java.util.ArrayList rather than a List, so a caller holding a read-only List must
     * copy it first.
     */
    fun setDescriptionBlocks(descriptionBlocks: ArrayList<DescriptionBlock>)
    val issuesTypesAdapter: IssuesTypesAdapter
    fun setDescription(description: String)
    fun setShowDescriptionText(show: Boolean)
    fun setBannerArrowImageRotation(rotation: Float)
    fun setShowNoProjectsView(show: Boolean)
}
