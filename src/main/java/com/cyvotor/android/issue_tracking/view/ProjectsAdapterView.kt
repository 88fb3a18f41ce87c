package com.cyvotor.android.issue_tracking.view

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.ProjectModel

import java.util.ArrayList

/**
 * content is the mutable ArrayList type rather than List.
 */
interface ProjectsAdapterView {

    val activity: Activity
    fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>
    val content: ArrayList<ProjectModel>
}
