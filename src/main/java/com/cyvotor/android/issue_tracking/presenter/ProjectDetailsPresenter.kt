/*
 * Drives the project details screen from the values in the bundle passed to onCreate. onCreate
 * reads "projectId" and a JSON "project". It shows the title, description and cover from that
 * project, blocks posting for archived projects, builds the tabs and then asks the API for fresh
 * details. The detail response either closes the screen on an error or swaps the plain description
 * for hyperlink blocks. The search and add actions start other activities with the stored
 * projectId, so onCreate must run before them.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.IssueTypeWrapper
import com.cyvotor.android.api.model.ProjectModel
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.issue_tracking.PostIssueActivity
import com.cyvotor.android.issue_tracking.SearchIssuesActivity
import com.cyvotor.android.issue_tracking.view.ProjectDetailsView
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder

class ProjectDetailsPresenter(val mView: ProjectDetailsView) {
    /**
     * Stays null when onCreate gets a null bundle, which skips tab setup and the detail request; a
     * bundle without the key yields 0, because Bundle.getInt defaults to 0.
     */
    private var projectId: Int? = null
    var loading: Boolean = false
    private var isExpanded: Boolean = true
    private var project: ProjectModel? = null

    init {
        isExpanded = true
    }

    fun onSearchClicked() {
        with(Intent(mView.activity, SearchIssuesActivity::class.java)) {
            putExtra("projectId", projectId)
            mView.activity.startActivity(this)
        }
    }

    /**
     * Builds two fixed tabs locally, "all tickets" and "my tickets", without a network call; clear
     * is also passed to the adapter so it can reset its own state.
     */
    fun loadIssuesTypes(clear: Boolean = false) {

        if (clear) {
            mView.issuesTypesAdapter?.clearContent()
        }

        mView.setShowProgress(true)

        val allTickets: IssueTypeWrapper = IssueTypeWrapper()
        allTickets.type = mView.activity.getString(R.string.all_tickets)

        val myTickets: IssueTypeWrapper = IssueTypeWrapper()
        myTickets.type = mView.activity.getString(R.string.my_tickets)

        mView.issuesTypesAdapter?.setContent(arrayListOf(allTickets, myTickets), projectId, clear)
        mView.initializeTabs()
        mView.issuesTypesAdapter?.notifyDataSetChanged()
        mView.setShowProgress(false)
    }

    fun onCreate(savedInstance: Bundle?) {
        projectId = savedInstance?.getInt("projectId")
        val projectString = savedInstance?.getString("project")
        // Gson returns null for a null JSON string, so a missing "project" extra leaves the header
        // empty without throwing.
        project = GsonBuilder().create().fromJson(projectString,ProjectModel::class.java)
        project?.let {
            setInfo(it)
            it.coverImage?.downloadUrl?.let{
                mView.setCoverImage(it)
            }
            // archived is nullable, so null counts as not archived and posting stays enabled.
            if(it.archived == true){
                mView.setEnablePostIssue(false)
            }
        }


        projectId?.let{
            loadIssuesTypes()
        }

        // Runs unconditionally because loadProjectDetails does its own projectId null check.
        loadProjectDetails()

        FCApp.analyticsManager?.logEvent(EventDetails(EventName.PROJECT_VIEW))
    }

    fun loadProjectDetails(){
        projectId?.let {
            val observable = QualeVioApi.run { QualeVioApi.endpoints.getProjectDetails(it) }
            observable.subscribe(
                { apiResponse ->
                    if(apiResponse.error && apiResponse.errorMessage != null){
                        Toast.makeText(mView.activity, mView.activity.getString(R.string.invalid_content_error), Toast.LENGTH_LONG).show()
                        mView.activity.finish()
                    }else{
                        val hyperItems = apiResponse.data?.project?.descriptionHyperMessage?.hyperItems
                        // An empty list counts as no links, so for example zero hyperItems keeps
                        // the plain description visible.
                        val hasDescriptionHyperLinks = hyperItems != null && hyperItems.isNotEmpty()
                        mView.setShowDescriptionText(!hasDescriptionHyperLinks)
                        if(hasDescriptionHyperLinks){
                            // The assertion holds because hasDescriptionHyperLinks is true only
                            // when hyperItems is non-null.
                            mView.setDescriptionBlocks(hyperItems!!)
                        }
                    }
                },
                { _ ->
                    // Keep the plain description text already shown from the passed project.
                }
            )
        }

    }

    fun setInfo(project: ProjectModel) {
        project.title?.let {
            mView.setTitle(it)
        }
        project.description?.let {
            mView.setDescription(it)
        }
    }

    fun onAddClick() {
        val intent = Intent(mView.activity, PostIssueActivity::class.java)
        intent.putExtra("projectId", projectId)
        // The post screen receives the project's issue fields serialized to a JSON string.
        intent.putExtra("issueFields", JsonHelper.convertToString(project?.issueFields))

        // The result comes back to the activity's onActivityResult tagged with PROJECT_CODE.
        mView.activity.startActivityForResult(intent, PROJECT_CODE)
    }

    companion object {
        val PROJECT_CODE: Int = 146
    }
}
