/*
 * Backs the screen that lists issue-tracking projects. When onCreateChild runs, it stores the id,
 * the category flag and the name from the bundle, logs an analytics view event and requests all
 * projects. The stored name becomes the action bar title. Results reach the view on the main
 * thread, and failures are only printed.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.os.Bundle
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.issue_tracking.view.ProjectsView
import rx.android.schedulers.AndroidSchedulers

class ProjectsPresenter(val mView: ProjectsView) : BasePresenter(mView) {
    var loading: Boolean = false
    var topicOrCategoryId: String? = null
    var isCategory: Boolean? = null
    var name: String? = null

    /**
     * API errors and read-only access get no reaction on this screen.
     */
    override fun onApiError(error: String) {

    }

    override fun onReadOnlyAccess() {

    }

    override fun onCreateChild(savedInstance: Bundle?) {
        topicOrCategoryId = savedInstance?.getString("id")
        // Bundle.getBoolean defaults to false, so isCategory is null only when the bundle itself
        // is null.
        isCategory = savedInstance?.getBoolean("isCategory")
        name = savedInstance?.getString("name")
        loadProjects()
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.ISSUE_PROJECTS_VIEW))
    }

    override fun getActionBarTitle(): String? {
        return name
    }

    private fun loadProjects() {
        // observeOn moves the callback to the main thread because setContents updates views.
        QualeVioApi.endpoints.getProjects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ apiResponse ->
                    apiResponse.data?.issueTrackingProjectInfos?.let {
                        mView.setContents(it)
                    }
                }, { e -> e.printStackTrace() })
    }
}
