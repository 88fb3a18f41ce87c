/*
 * Drives a member forum screen from a content id in the creation bundle. It loads posts in pages
 * of ten and fetches the next page when the scroll view reaches its bottom. Each response is drawn
 * either as a geo-locked preview or as the full content. The fields isLoading, noMoreContent and
 * currentSort are shared between the scroll listener, the sort menu and the request callbacks. A
 * sort change or a successful new post clears the adapter and reloads from offset zero.
 */
package com.cyvotor.android.activity.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.NewPostActivity
import com.cyvotor.android.activity.view.MemberForumDetailView
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.MemberForumDetail
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.LoadingContentEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.SortType
import com.cyvotor.android.library.R

class MemberForumPresenter(view: MemberForumDetailView) : BasePresenter(view) {

    val TAG = "MemberForumPresenter"

    var mView: MemberForumDetailView = view

    /**
     * Read from the "contentId" extra. When it is null nothing is loaded, and it is also passed to
     * NewPostActivity as "moduleId".
     */
    private var memberForumActivityId: String? = null

    var totalItemCount: Int = 0
    var visibleItemCount: Int = 0
    var pastVisibleItems: Int = 0
    /**
     * Set before a request is sent and cleared in every subscriber branch, so a second scroll to
     * the bottom does not start an overlapping request.
     */
    var isLoading: Boolean = false
    /**
     * Becomes true once a page comes back with null or empty contents, which stops scroll paging
     * until a sort change resets it.
     */
    var noMoreContent: Boolean = false
    /**
     * Used as the page size, while the offset is the adapter's item count. With 20 items shown,
     * the next request asks for offset 20 and limit 10.
     */
    val NUMBER_CONTENTS = 10
    /**
     * When true, an error response finishes the activity instead of leaving an empty screen.
     */
    var deepLink: Boolean = false
    /**
     * Sort key sent with every request; the options menu changes it.
     */
    var currentSort = "activity"

    var activityApiResponse: ApiResponse<MemberForumDetail>? = null

    /**
     * The posting flag opens the new-post screen before the first load starts. The load then runs
     * underneath it when the id is present.
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        memberForumActivityId = savedInstance?.getString("contentId")
        // This is a nullable Boolean because the bundle itself may be null, so it is compared
        // against null before use.
        val isPosting = savedInstance?.getBoolean("isPosting", false)
        deepLink = savedInstance?.getBoolean("deepLink") ?: false

        if (isPosting != null && isPosting) {
            onAddPostClicked()
        }

        if (memberForumActivityId == null) {
            mView.baseActivity.showAPIAlert()
        } else {
            loadUserPosts(false)
            setupLazyLoading()
            setupThemeUI()
        }
    }

    override fun getActionBarTitle(): String {
        return mView.baseActivity.getString(R.string.member_forum_title)
    }

    /**
     * API errors reported through this hook are ignored here, because loadUserPosts handles
     * failures in its own subscriber.
     */
    override fun onApiError(error: String) {}

    override fun onReadOnlyAccess() {
        Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.no_posting_only_read), Toast.LENGTH_LONG).show()
        mView.setEnablePostButton(false)
    }

    /**
     * In read-only mode the post button is neither shown nor hidden by this helper.
     */
    private fun setShowPostButton(show: Boolean) {
        if (MyPreferences.readOnly.not()) {
            mView.setShowPostButton(show)
        }
    }

    private fun setupLazyLoading() {
        // Paging fires only on an exact match. For example, with 2000 px of content in an 800 px
        // viewport, the load is requested when scrollY is exactly 1200.
        mView.getScrollView()?.setOnScrollChangeListener { v: NestedScrollView, _, scrollY, _, _ ->
            val height = v.getChildAt(0)?.measuredHeight!!
            if (scrollY == height - v.measuredHeight) {
                Logger.i(TAG, "BOTTOM SCROLL")
                if (!noMoreContent) {
                    loadUserPosts(true)
                }
            }
        }
    }

    private fun setupThemeUI() {
        mView.setPostButtonColor(Color.parseColor(MyPreferences.getThemeColor()))
        mView.setGeoUnlockButtonBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))
    }

    private fun reloadUserPosts() {
        // Clearing first brings the adapter count to zero, so the next request starts at offset 0
        // rather than appending.
        mView.clearUserPosts()
        loadUserPosts(false)
    }

    private fun loadUserPosts(isPaginating: Boolean) {
        // A first load hides the whole layout behind the loading view. A paging load only posts a
        // progress event and keeps the existing posts visible.
        if (isPaginating.not()) {
            mView.setShowLoading(true)
            mView.setShowMainLayout(false)
            setShowPostButton(false)
            mView.setShowGeoUnLockedMessageLayout(false)
        } else {
            setShowProgressBar(true)
        }

        // The loading UI above is shown even when this guard skips the request.
        if (isLoading.not() && memberForumActivityId != null) {
            isLoading = true
            QualeVioApi.run {
                QualeVioApi.endpoints.getMemberForumContent(memberForumActivityId!!, mView.getAdapter()!!.itemCount, NUMBER_CONTENTS, currentSort)
            }.subscribe({ response: ApiResponse<MemberForumDetail> ->
                if (response.error && response.errorMessage != null) {
                    isLoading = false
                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.invalid_content_error), Toast.LENGTH_LONG).show()
                    if (deepLink) {
                        mView.baseActivity.finish()
                    }
                } else {
                    activityApiResponse = response

                    noMoreContent = activityApiResponse?.data?.contents.isNullOrEmpty() || activityApiResponse?.data?.contents?.isEmpty()!!

                    // A locked response is drawn by processGeoLockedActivity alone, and normal
                    // rendering is skipped.
                    if (!processGeoLockedActivity(response)) {
                        processActivityApiResponse(response)
                    }

                    isLoading = false
                }
            }, {
                // A failed request undoes the loading state set above before showing the alert.
                isLoading = false
                setShowProgressBar(false)
                mView.setShowLoading(false)
                mView.setShowMainLayout(true)
                mView.baseActivity.showAPIAlert()
            })
        }
    }

    /**
     * The title is required, while the description and instructions are optional HTML.
     */
    private fun processActivityApiResponse(activityApiResponse: ApiResponse<MemberForumDetail>) {
        mView.setShowUnlockGeoContentButton(false)

        val title = activityApiResponse.data?.userContentModule?.title
        mView.setTitle(title!!)

        val description = activityApiResponse.data?.userContentModule?.description
        description?.let {
            mView.setDescription(HtmlHelper.fromHtml(it))
        }

        val instructions = activityApiResponse.data?.userContentModule?.instructions
        instructions?.let {
            mView.setInstructions(HtmlHelper.fromHtml(it))
        }

        val featuredContents = activityApiResponse.data?.featuredContents
        // Featured content and its title are shown only for a non-empty list.
        val hasFeatureContent: Boolean = featuredContents != null && featuredContents.isEmpty().not()
        mView.setShowFeaturedContent(hasFeatureContent)
        mView.setShowFeaturedTitle(hasFeatureContent)
        if (hasFeatureContent) {
            mView.setUserFeaturedActivities(featuredContents!!)
        }

        mView.setShowNoMemberPostsView(false)
        val contents = activityApiResponse.data?.contents
        // New items are appended. The empty-state view appears only when the adapter holds
        // nothing, so an empty second page leaves earlier posts in place.
        if (contents != null && contents.isEmpty().not()) {
            mView.setUserActivities(contents)
        } else if (mView.getAdapter()?.itemCount == 0) {
            mView.setShowNoMemberPostsView(true)
        }
        mView.setShowLoading(false)
        mView.setShowMainLayout(true)
        setShowPostButton(true)
        mView.setShowUserPosts(true)
        setShowProgressBar(false)
    }

    /**
     * Returns true only when geo-location is both enabled and locked. When it is enabled but
     * unlocked, the unlocked message is shown and false lets normal rendering continue.
     */
    private fun processGeoLockedActivity(activityApiResponse: ApiResponse<MemberForumDetail>): Boolean {
        activityApiResponse.data?.geoLocationMap?.let { geoMap ->
            if (geoMap.geoLocationEnabled) {
                if (geoMap.geoLocationLocked) {
                    // Locked content: show only the title, preview text and the unlock button
                    mView.setShowMainLayout(true)
                    mView.setShowFeaturedTitle(false)
                    mView.setShowFeaturedContent(false)
                    mView.setShowUserPosts(false)
                    mView.setShowNoMemberPostsView(false)
                    mView.setShowLoading(false)
                    mView.setTitle(activityApiResponse.data?.userContentModule?.title!!)
                    geoMap.geoLocationPreviewText?.let {
                        mView.setDescription(HtmlHelper.fromHtml(it))
                    }
                    mView.setShowUnlockGeoContentButton(true)
                    return true
                } else {
                    mView.setShowGeoUnLockedMessageLayout(true)
                }
            }
        }

        return false
    }

    /**
     * The progress bar is toggled through the event bus rather than through the view.
     */
    private fun setShowProgressBar(show: Boolean) {
        BusProvider.post(LoadingContentEvent(show))
    }

    fun onUnlockGeoContentClicked() {
    }

    fun onOptionMenuSelected(itemId: Int) {
        // This is reset so paging can resume under the new sort order.
        noMoreContent = false

        // An unmatched item id keeps the current sort, but the change is still logged and the
        // posts are reloaded.
        when (itemId) {
            R.id.itemRecommended -> {
                currentSort = "priority"
            }

            R.id.itemViews -> {
                currentSort = "views"
            }

            R.id.itemDatePosted -> {
                currentSort = "date"
            }

            R.id.itemTitle -> {
                currentSort = "index"
            }

            R.id.itemActivity -> {
                currentSort = "activity"
            }
        }

        FCApp.analyticsManager?.logEvent(EventDetails(EventName.CHANGED_SORTING).withProperties(EventProperty.getChangedSortingProperties(currentSort,
                SortType.Member_Forum)
        ))

        reloadUserPosts()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.i(TAG, "onActivityResult")
        // Any result other than OK finishes this screen, except a new post the member backed out of.
        if (resultCode == Activity.RESULT_OK) {
            // A successful result with any other request code does nothing.
            when (requestCode) {
                NewPostActivity.NEW_POST_ACTIVITY_CODE -> {
                    reloadUserPosts()
                }
            }
        } else if (requestCode != NewPostActivity.NEW_POST_ACTIVITY_CODE) {
            mView.baseActivity.finish()
        }
    }

    /**
     * Read-only users only get the notice. Otherwise the result comes back through
     * onActivityResult with NEW_POST_ACTIVITY_CODE and triggers a reload on success.
     */
    fun onAddPostClicked() {
        if (MyPreferences.readOnly) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.no_posting_only_read), Toast.LENGTH_LONG).show()
            return
        }

        val intent = Intent(mView.baseActivity, NewPostActivity::class.java)
        intent.putExtra("moduleId", memberForumActivityId)
        mView.baseActivity.startActivityForResult(intent, NewPostActivity.NEW_POST_ACTIVITY_CODE)
    }
}
