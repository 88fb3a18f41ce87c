/*
 * Drives the user's activity screen by fetching the activity list and a set of counts, then
 * showing them in a list and a collapsible stats panel. On creation it collapses the panel and
 * then loads. Success fills the list and the stats, while an empty result or an error shows the
 * no-activities state. toggleStatView keeps isExpanded, the panel's animated height and the
 * arrow's rotation in step.
 */
package com.cyvotor.android.profile.presenter

import android.os.Bundle
import android.view.View

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ActivitiesStat
import com.cyvotor.android.api.model.NotificationBean
import com.cyvotor.android.api.model.NotificationType.*
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.ViewAnimationUtils
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.view.MyActivityView

class MyActivityPresenter(var mView: MyActivityView) : BasePresenter(mView) {

    /**
     * Starts false to match the collapse in onCreateChild. toggleStatView is the only place that
     * changes it.
     */
    private var isExpanded = false

    override fun onCreateChild(savedInstance: Bundle?) {
        // Collapsing first makes the panel's height agree with isExpanded being false before the
        // first toggle.
        collapseStatsView()
        loadActivities()
    }

    override fun onReadOnlyAccess() {
    }

    override fun getActionBarTitle(): String {
        return mView.baseActivity.getString(R.string.my_activity)
    }

    override fun onApiError(error: String) {
    }

    private fun switchTheArrowIconUpsideDown(upsideDown: Boolean) {
        if (upsideDown) {
            mView.setBannerArrowImageRotation(-180f)
        } else {
            mView.setBannerArrowImageRotation(0f)
        }
    }

    fun loadActivities() {
        mView.setShowProgressBar(true)
        // The stats view stays hidden until a response with activities arrives.
        mView.getStatView().visibility = View.GONE
        var types = arrayOf("CONTENTS, SURVEYS, UPLOADS, COMMENT, VOTINGS, FOLLOWINGS, FLAGS")
        QualeVioApi.run { QualeVioApi.endpoints.getUserActivities(types, 0, 5000) }.subscribe({ response ->
            mView.setShowProgressBar(false)
            // The list must be both non-null and non-empty. Otherwise the no-activities state is
            // shown and the stats stay hidden.
            if (response.data?.activities != null && response.data?.activities?.isNotEmpty()!!) {
                mView.getStatView().visibility = View.VISIBLE
                val list = ArrayList<NotificationBean>()
                // USER_AVATAR entries are dropped, and all other entries keep their response
                // order.
                response.data?.activities!!.forEach { if (it.type != USER_AVATAR) list.add(it) }
                mView.setContent(list)
                // Stats are optional, so the counts are written only when the response includes
                // them.
                if (response.data?.stats != null) {
                    showStat(response.data?.stats!!)
                }
            } else {
                mView.setShowNoActivities(true)
                mView.getStatView().visibility = View.GONE
            }
        }, { e ->
            e.printStackTrace()
            // On failure, the stats view stays GONE from the start of loadActivities.
            mView.setShowProgressBar(false)
            mView.setShowNoActivities(true)
        })
    }

    /**
     * Each of the four rows shows two counts: total/login, content/survey, upload/comments, and
     * voting/following.
     */
    fun showStat(stats: ActivitiesStat) {
        mView.setStat1LeftTextView(stats.totalCount.toString())
        mView.setStat1RightTextView(stats.loginCount.toString())

        mView.setStat2LeftTextView(stats.contentCount.toString())
        mView.setStat2RightTextView(stats.surveyCount.toString())

        mView.setStat3LeftTextView(stats.uploadCount.toString())
        mView.setStat3RightTextView(stats.commentsCount.toString())

        mView.setStat4LeftTextView(stats.votingCount.toString())
        mView.setStat4RightTextView(stats.followingCount.toString())
    }

    fun toggleStatView() {
        if (isExpanded) {
            collapseStatsView()
            isExpanded = false
        } else {
            expandStatsView()
            isExpanded = true
        }
        // The arrow reads -180 degrees while expanded and 0 while collapsed.
        switchTheArrowIconUpsideDown(isExpanded)
    }

    fun expandStatsView() {
        // The duration comes from an integer resource and the target height from a dimension
        // resource, truncated to whole pixels.
        ViewAnimationUtils.expand(mView.getStatView(), mView.baseActivity.resources.getInteger(R.integer.stats_expand_animation_duration), mView.baseActivity.resources.getDimension(R.dimen.expanded_stats_height).toInt())
    }

    fun collapseStatsView() {
        ViewAnimationUtils.collapse(mView.getStatView(), mView.baseActivity.resources.getInteger(R.integer.stats_expand_animation_duration), mView.baseActivity.resources.getDimension(R.dimen.collapsed_stats_height).toInt())
    }
}
