/*
 * Loads a project's issues page by page and appends them as the user scrolls down. onCreate reads
 * projectId and myTicketsEnabled from the bundle. Only when projectId is present does it add the
 * scroll listener and fetch the first page. loadIssues uses the adapter's item count as the
 * offset. The loading flag and noMoreIssues keep the listener from starting overlapping or
 * pointless requests.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.IssuesWrapper
import com.cyvotor.android.api.model.SortType
import com.cyvotor.android.issue_tracking.view.IssuesView

class IssuesPresenter(val mView: IssuesView) {
    val NUMBER_CONTENTS = 100
    private var projectId: Int? = null
    var loading: Boolean = false
    private var myTicketsEnabled: Boolean? = null
    var noMoreIssues: Boolean = false
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    var pastVisibleItems: Int = 0
    fun onCreate(savedInstance: Bundle?) {
        // getInt returns 0 for a missing key, so projectId is null only when the bundle itself is
        // null, and then nothing loads.
        projectId = savedInstance?.getInt("projectId")
        myTicketsEnabled = savedInstance?.getBoolean("myTicketsEnabled", false)
        projectId?.let {
            setupLazyLoading()
            loadIssues()
        }
    }

    fun loadIssues(clear: Boolean = false) {
        if (clear) {
            mView.setShowProgressBar(true)
            // Clearing first resets the offset below to 0.
            mView.issuesAdapter?.clearContent()
        }
        loading = true
        // After 100 items the offset is 100, so the next request asks for items 100–199. The
        // adapter must exist, or the !! throws.
        QualeVioApi.endpoints
            .getIssues(projectId, null, null, SortType.desc,
                mView.issuesAdapter?.itemCount!!, NUMBER_CONTENTS, myTicketsEnabled)
            .subscribe({ response: ApiResponse<IssuesWrapper> ->

                response.data?.issues?.let { items -> mView.setIssues(items) }
                // An empty or missing page means there is nothing more to load
                noMoreIssues = response.data?.issues?.isEmpty() ?: true
            },
                { error ->
                    error.printStackTrace()
                    loading = false
                    mView.setShowProgressBar(false)
                },
                {
                    // loading is cleared only on completion or error. A short, non-empty page
                    // leaves noMoreIssues false, so another fetch follows until an empty page
                    // comes back.
                    loading = false
                    mView.setShowProgressBar(false)
                })
    }

    fun setupLazyLoading() {
        mView.getList().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    visibleItemCount = recyclerView.layoutManager!!.childCount
                    totalItemCount = recyclerView.layoutManager!!.itemCount
                    // This cast requires the list to use a LinearLayoutManager.
                    pastVisibleItems = (recyclerView.layoutManager as LinearLayoutManager)
                        .findFirstVisibleItemPosition()
                    if (!loading && !noMoreIssues) {
                        // With 10 rows visible, the first visible at 90 and 100 in total, 10 + 90
                        // ≥ 100, so the next page loads.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            loadIssues()
                        }
                    }
                }
            }
        })
    }
}
