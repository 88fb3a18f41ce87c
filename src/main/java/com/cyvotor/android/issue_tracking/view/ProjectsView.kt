/*
 * Describes a project list screen: its RecyclerView, the project contents, and toggles for
 * progress and the empty-state view.
 */
package com.cyvotor.android.issue_tracking.view

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.ProjectModel
import com.cyvotor.android.base.view.BaseView

interface ProjectsView : BaseView {

    fun getList(): RecyclerView
    fun setContents(projects: List<ProjectModel>)
    fun setShowProgress(show: Boolean)
    fun setShowNoProjectsView(show: Boolean)
}
