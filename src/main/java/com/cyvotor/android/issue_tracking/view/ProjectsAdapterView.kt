package com.cyvotor.android.issue_tracking.view

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.ProjectModel

import java.util.ArrayList

/**
 * getContent returns the mutable ArrayList type rather than List.
 */
interface ProjectsAdapterView {

    fun getActivity(): Activity
    fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>
    fun getContent(): ArrayList<ProjectModel>
}
