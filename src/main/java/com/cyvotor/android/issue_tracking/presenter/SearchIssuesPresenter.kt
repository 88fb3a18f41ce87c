/*
 * Runs text searches over a project's issues. onCreateChild enables the action bar and its back
 * button and reads projectId from the bundle. onSearchPressed clears the shown issues, shows
 * progress and requests up to 200 matching issues, limited to the user's tickets when the view's
 * toggle is on. Progress is hidden on both success and failure.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.os.Bundle
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.issue_tracking.view.SearchIssuesView
import com.cyvotor.android.library.R

class SearchIssuesPresenter(val mView: SearchIssuesView) : BasePresenter(mView) {
    /**
     * Defaults to 0 and becomes null only for a null bundle; a null id makes onSearchPressed clear
     * the list and show progress without sending a request.
     */
    private var projectId: Int? = 0

    override fun onApiError(error: String) {

    }

    override fun onReadOnlyAccess() {

    }

    override fun onCreateChild(savedInstance: Bundle?) {
        setShowActionBar(true)
        setShowActionBarBackButton(true)

        projectId = savedInstance?.getInt("projectId", 0)
    }


    override fun getActionBarTitle(): String? {
        return mView.baseActivity.getString(R.string.search_issues)
    }

    fun onSearchPressed(search: String) {
        mView.setShowProgressBar(true)
        mView.clearIssues()
        projectId?.let {
            QualeVioApi.run { QualeVioApi.endpoints.getIssues(it, search, count = 200, myTicketsEnabled = mView.isMyTicketsEnabled()) }
                    .subscribe({ apiResponse ->
                        apiResponse.data?.issues?.let {
                            mView.setIssues(it)
                        }
                        // Progress is hidden even when the response has no issue list, leaving the
                        // cleared list empty.
                        mView.setShowProgressBar(false)
                    }, { e ->
                        e.printStackTrace()
                        mView.setShowProgressBar(false)
                    })
        }
    }
}
