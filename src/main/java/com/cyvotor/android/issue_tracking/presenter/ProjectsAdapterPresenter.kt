/*
 * Holds the binding logic for the project list's RecyclerView adapter. getItemViewType returns a
 * layout resource id, and onCreateViewHolder inflates that id directly, so the view type and the
 * layout are one value. Binding fills the title, a shared subtitle label and optional reward
 * points, and wires taps to goToProject. goToProject writes "projectId" and the project as JSON,
 * the same keys ProjectDetailsPresenter.onCreate reads back.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.ProjectModel
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.issue_tracking.ProjectDetailsActivity
import com.cyvotor.android.issue_tracking.adapter.ProjectsAdapter
import com.cyvotor.android.issue_tracking.view.ProjectsAdapterView
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder

class ProjectsAdapterPresenter(var mView: ProjectsAdapterView) {
    val TAG = "ContentAdapterPresenter"


    private fun goToProject(project: ProjectModel) {
        with(Intent(mView.activity, ProjectDetailsActivity::class.java)){
            putExtra("projectId", project.projectId)

            val gson = GsonBuilder().create()
            putExtra("project", gson.toJson(project))

            mView.activity.startActivity(this)
        }
    }

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(mView.activity).inflate(viewType, parent, false)
        return ProjectsAdapter.ViewHolder(view, mView.activity)
    }

    fun getItemViewType(position: Int): Int {
        // A null list or a project without a cover selects the text-only layout; any cover selects
        // the image layout.
        return if (mView.content?.get(position)?.coverImage == null)
            R.layout.activity_list_mod_item_text_only else R.layout.activity_list_mod_item
    }

    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model: ProjectModel = mView.content!![position]

        (holder as ProjectsAdapter.ViewHolder).coverImageView?.let {
            FCApp.imageHelper.loadRedirectedImage(model.coverImage?.downloadUrl, it)
        }

        holder.coverImageView?.visibility = View.VISIBLE
        holder.contentLayout?.layoutParams?.width = 0


        // Holders are recycled, so every stat is hidden first and only points may be shown again
        // below; otherwise a row could keep another project's points.
        holder.commentsTextView.visibility = View.GONE
        holder.likesTextView.visibility = View.GONE
        holder.commentsTextView.visibility = View.GONE
        holder.pointsTextView.visibility = View.GONE

        holder.titleTextView.text = model.title
        holder.subTitleTextView.text = MyPreferences.getTestProjectsLabel()
        holder.view.setOnClickListener { _: View -> goToProject(model)
        }

        // Points show only with rewards enabled and a non-null value: 0 becomes "Unlimited" and 25
        // becomes "25".
        if(MyPreferences.isRewardsEnabled && model.points != null){
            // zero points are shown as no limit
            holder.pointsTextView.text = if(model.points == 0) "Unlimited" else model.points.toString()
            holder.pointsTextView.visibility = View.VISIBLE
        }

        // The divider appears only when some stat is visible; because likes and comments are
        // always hidden above, it follows the points visibility.
        if (holder.likesTextView.visibility == View.GONE && holder.commentsTextView.visibility == View.GONE
                && holder.pointsTextView.visibility == View.GONE)
            holder.horizontalLine?.visibility = View.GONE
        else
            holder.horizontalLine?.visibility = View.VISIBLE

    }


}
