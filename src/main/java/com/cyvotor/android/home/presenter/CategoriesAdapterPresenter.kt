/*
 * Loads home-screen content into each page's activity list and fetches further pages as the user
 * scrolls. onInstantiateItem attaches a scroll listener, then starts the first load. loadContents
 * sets the loading flag, posts a progress event on the bus, and sends a request only when the
 * page's topic id matches the localized featured label. The response is built by
 * HomeContentRequest and run through QualeVioApi. On success the content modules and featured
 * contents go to the view, the private-comments flag is saved, any moderator message is posted,
 * and analytics are logged. On error only the progress indicator and the loading flag are reset.
 */
package com.cyvotor.android.home.presenter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.api.model.Topic
import com.cyvotor.android.events.LoadingContentEvent
import com.cyvotor.android.events.ModeratorMessageEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.home.adapter.ActivitiesAdapter
import com.cyvotor.android.home.adapter.CategoriesAdapter
import com.cyvotor.android.home.view.CategoriesAdapterView
import com.cyvotor.android.library.R

class CategoriesAdapterPresenter(view: CategoriesAdapterView) {
    val TAG: String = "CategoriesAdapterPresenter"
    /**
     * These scroll metrics are recomputed on each downward scroll, and one set of fields is shared
     * by every list this presenter adds a listener to.
     */
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    var pastVisibleItems: Int = 0
    /**
     * Set before each request and cleared on success or error; while it, or noMoreActivities, is
     * true, scrolling starts no new request.
     */
    var loading = false
    var noMoreActivities = false
    /**
     * Page size that HomeContentRequest sends as the limit of each request.
     */
    val NUMBER_CONTENTS = 10
    var mView: CategoriesAdapterView = view

    fun onInstantiateItem(topicId: String,
                          adapter: ActivitiesAdapter,
                          viewHolder: CategoriesAdapter.ViewHolder,
                          position: Int) {
        viewHolder.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = viewHolder.recyclerView.layoutManager!!.childCount
                    totalItemCount = viewHolder.recyclerView.layoutManager!!.itemCount
                    pastVisibleItems = (viewHolder.recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                    if (!loading && !noMoreActivities) {
                        // Near-end test: with 5 children showing, the first visible at position 15
                        // and 20 items in all, 5 + 15 >= 20, so the next page loads.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            loadContents(topicId, adapter, viewHolder, position, true)
                        }
                    }
                }
            }
        })
        // The first load passes loadingMore as false, so the request starts at offset 0.
        loadContents(topicId, adapter, viewHolder, position)
    }

    private fun isFeaturedTopic(topic: String): Boolean {
        // Compares against the localized string resource, ignoring case.
        return topic.equals(mView.getActivity().getString(R.string.featured), ignoreCase = true)
    }

    private fun isLatestTopic(topic: String): Boolean {
        return topic.equals(mView.getActivity().getString(R.string.latest), ignoreCase = true)
    }

    private fun loadContents(id: String,
                             adapter: ActivitiesAdapter,
                             viewHolder: CategoriesAdapter.ViewHolder,
                             position: Int,
                             loadingMore: Boolean = false) {
        // The topic is found by page position, and the cast throws if that element is not a Topic.
        val topic = mView.getAllTopics()[position] as Topic
        loading = true
        setShowProgressBar(true)
        // The !! throws if the topic has no id.
        if (isFeaturedTopic(topic.id!!)) {
            loadFeaturedContent(adapter, viewHolder, loadingMore)
        }
    }

    private fun loadFeaturedContent(adapter: ActivitiesAdapter, viewHolder: CategoriesAdapter.ViewHolder, loadingMore: Boolean = false) {
        loadHomeContent(adapter, viewHolder, true, loadingMore)
    }

    private fun loadHomeContent(adapter: ActivitiesAdapter,
                                viewHolder: CategoriesAdapter.ViewHolder,
                                isFeatured: Boolean,
                                loadingMore: Boolean = false) {
        QualeVioApi.run(HomeContentRequest(loadingMore, adapter, this)).subscribe({
            // Modules are copied into a new list, which stays empty when the response has no data
            // or no modules.
            val contentModules = arrayListOf<ContentModulesBean>()
            if (it.data?.contentModules != null) {
                for (contentModule in it.data?.contentModules!!) {
                    contentModules.add(contentModule)
                }
            }
            if (it.data != null) {
                MyPreferences.saveIsPrivateComments(it.data!!.isPrivateCommentsAllowed)
            }
            setShowProgressBar(false)

            // Featured contents default to an empty list when the response has none.
            mView.onListContentLoaded(contentModules,
                    (it.data?.featuredContents ?: arrayListOf()) as ArrayList<Content>,
                    adapter)

            loading = false
            if (it.data?.moderatorMessage != null) {
                // The moderator message goes out as a bus event, and its display is logged to
                // analytics.
                BusProvider.post(ModeratorMessageEvent(it.data?.moderatorMessage!!))
                FCApp.analyticsManager?.logEvent(EventDetails(EventName.SHOWED_MODERATOR_MESSAGE))
            }
            // Logs the total module count from the response, which is null when there is no data.
            FCApp.analyticsManager?.logEvent(
                    EventDetails(EventName.LOADED_ACTIVITIES).withProperties(EventProperty.getLoadedActivitiesProperties(
                            it.data?.totalContentModulesCount
                    )))
        }, {
            // On failure only the progress indicator and the loading flag are reset, so a later
            // scroll can send a new request.
            setShowProgressBar(false)
            loading = false
        })
    }

    private fun setShowProgressBar(show: Boolean) {
        BusProvider.post(LoadingContentEvent(show))
    }
}
