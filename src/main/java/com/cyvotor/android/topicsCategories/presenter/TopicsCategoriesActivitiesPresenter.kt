/*
 * Shows the activities of one topic or one category as a list that loads in pages of ten as the
 * user scrolls. onCreateChild reads the id, the isCategory flag and the title from the bundle,
 * attaches the scroll listener and requests the first page. Each request goes to the topic or the
 * category endpoint with an offset, and the result is passed to the view. The flags loading and
 * noMoreActivities are shared between the scroll listener and the response handlers, and they stop
 * duplicate requests and requests past the end.
 */
package com.cyvotor.android.topicsCategories.presenter

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.announcements.view.TopicsCategoriesActivitiesView
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CategoryDetail
import com.cyvotor.android.api.model.TopicDetailsBean
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.ActivitiesHelper
import com.cyvotor.android.helper.Logger

class TopicsCategoriesActivitiesPresenter(val mView: TopicsCategoriesActivitiesView)
    : BasePresenter(mView) {
    private val TAG:String = "MorePresenter"

    /**
     * Set only in onCreateChild; all three stay null when the bundle is null, so no first load is
     * made.
     */
    var topicOrCategoryId: String? = null
    var isCategory: Boolean? = null
    var name: String? = null

    /**
     * These three hold the layout manager's values from the latest downward scroll.
     */
    var pastVisibleItems: Int = 0
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    /**
     * Page size, sent as the limit of every request.
     */
    private val NUMBER_CONTENTS = 10

    /**
     * Set when a request starts, and cleared on error or when the response carries a list.
     */
    var loading = false
    /**
     * Set after each response if the list is missing or empty, which stops any further loads from
     * scrolling.
     */
    var noMoreActivities = false
    override fun onApiError(error: String) { }

    override fun onCreateChild(savedInstance: Bundle?) {
        topicOrCategoryId = savedInstance?.getString("id")
        isCategory = savedInstance?.getBoolean("isCategory")
        name = savedInstance?.getString("name")

        setupLazyScroll()
        // loadContents needs both the id and isCategory to be non-null.
        if(topicOrCategoryId != null) {
            loadContents(true)
        }
    }

    override fun onReadOnlyAccess() { }
    override fun getActionBarTitle(): String? {
        return name
    }

    // Loads the next page once the user scrolls down to the end of the list
    private fun setupLazyScroll() {
        mView.getList().addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked, because upward scrolling never reaches the
                // end of the list.
                if(dy > 0) {
                    visibleItemCount = recyclerView.layoutManager!!.childCount
                    totalItemCount = recyclerView.layoutManager!!.itemCount
                    pastVisibleItems = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    if(!loading && !noMoreActivities) {
                        // For example, 5 rows visible from position 15 with 20 items in total
                        // gives 5 + 15 >= 20, so the next page is requested.
                        if(visibleItemCount + pastVisibleItems >= totalItemCount) {
                            loadContents(false)
                        }
                    }
                }
            }
        })
    }

    private fun loadContents(initial: Boolean = false) {
        loading = true
        mView.setShowProgress(true)
        // The first page uses offset 0, and later pages use the adapter's item count.
        if (isCategory!!) loadContentsByCategory(topicOrCategoryId!!, if(initial) 0 else {
            mView.getList().adapter!!.itemCount })
        else loadContentsByTopic(topicOrCategoryId!!, if(initial) 0 else {
            // The adapter's first row is the carousel, not an activity.
            mView.getList().adapter!!.itemCount - 1 })

    }

    private fun loadContentsByTopic(topicId: String, count: Int) {
        Logger.i(TAG, java.lang.String.format("loadContentsByTopic: %s", topicId))
        QualeVioApi.run { QualeVioApi.endpoints.getTopic(topicId, count, NUMBER_CONTENTS) }
            .subscribe({ response: ApiResponse<TopicDetailsBean> ->
                Logger.i(TAG, java.lang.String.format("LoadedCategory: %s", response.data?.contentModules?.size))
                if (response.data?.contentModules != null) {
                    mView.setContents(response.data!!.contentModules!!, true)
                    mView.setShowNoActivitiesView(response.data!!.contentModules!!.isEmpty())
                    loading = false
                }
                noMoreActivities = response.data?.contentModules == null || response.data?.contentModules!!.isEmpty()
                // The empty view stays only when the first page is empty; an empty later page just
                // ends paging.
                mView.setShowNoActivitiesView(noMoreActivities && count == 0)
                mView.setShowProgress(false)
            }
            ) { e: Throwable ->
                e.printStackTrace()
                loading = false
                mView.setShowProgress(false)
            }
    }

    private fun loadContentsByCategory(categoryId: String, count: Int) {
        // With an adapter count of 11, the offset sent is 10; with a count of 10, it is sent
        // unchanged.
        QualeVioApi.run { QualeVioApi.endpoints.getContentCategory(categoryId, if (count > NUMBER_CONTENTS) count - 1 else count, NUMBER_CONTENTS) }
            .subscribe({ response: ApiResponse<CategoryDetail> ->
                if (response.data?.contents != null) {
                    val contentModules = response.data!!.contents
                    // Category contents are converted into content modules, so the view receives
                    // the same type as for topics.
                    val modules = ActivitiesHelper.convertContentsToContentModules(contentModules!!)
                    mView.setContents(modules!!, false)
                    mView.setShowNoActivitiesView(response.data!!.contents!!.isEmpty())
                    loading = false
                }
                noMoreActivities = response.data?.contents == null || response.data?.contents!!.isEmpty()
                mView.setShowNoActivitiesView(noMoreActivities && count == 0)
                mView.setShowProgress(false)
            }
            ) { e: Throwable ->
                e.printStackTrace()
                loading = false
                mView.setShowProgress(false)
            }
    }
}
