/*
 * Sets up the explore screen each time the view calls onCreate. It adjusts the host's action bar
 * when the host is a HomeActivity, clears the view's topic list and adds a locally built featured
 * topic when none is present. It then shows the home logo, hands the view an empty loaded list,
 * hides the loading indicator and logs a view event. The presenter keeps no topic state of its
 * own: all topics live in mView and are read and changed through its topics, clearTopics and
 * addTopic members.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.model.ContentCategory
import com.cyvotor.android.api.model.Topic
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.CustomPicasso
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.home.view.ContentFragmentView
import com.cyvotor.android.library.R
import com.squareup.picasso.MemoryPolicy

/**
 * mView is a var, so every call works on whichever view is assigned at that moment.
 */
class ExploreFragmentPresenter(var mView: ContentFragmentView) {

    val TAG = "ContentPresenter"

    fun onCreate() {
        Logger.i(TAG, "onCreate()")

        // The action bar calls go through HomeActivity's own presenter, so any other host activity
        // keeps its action bar unchanged.
        if (mView.parentActivity is HomeActivity) {
            (mView.parentActivity as HomeActivity).mPresenter.setShowActionBar(false)
            (mView.parentActivity as HomeActivity).mPresenter.setActionBarTitle(mView.parentActivity.getString(R.string.me))
            (mView.parentActivity as HomeActivity).mPresenter.setShowActionBarBackButton(false)
        }

        // Without this step, topics left from an earlier onCreate call would stay in the view
        // alongside the new ones.
        if (mView.topics.isNotEmpty()) {
            mView.clearTopics()
        }

        // This guard stops a second featured topic being added while one with the same name, in
        // any letter case, is still in the view.
        if (!isFeaturedTopicAdded()) {
            addFeaturedContentTopic()
        }

        // Logo
        FCApp.imageHelper.setHomeLogo(mView.homeLogo)

        // An empty list is passed, so the view gets its loaded callback with no category topics;
        // the featured topic comes only from addTopic above.
        mView.onTopicsLoaded(ArrayList<Topic>())

        // Loading is turned off right away because onCreate starts no fetch.
        mView.setShowLoading(false)

        // The ?. call skips logging when analyticsManager is null.
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.EXPLORE_VIEW))
    }

    private fun loadTopicsCategories() {
        mView.setShowLoading(true)
    }

    private fun setHomeLogo() {
        if (MyPreferences.isMultiTenant == true && MyPreferences.getCommunityId() != null) {
            val logoUrl = ConfigHelper.getDynamicLogoUrl(MyPreferences.getCommunityId()!!)
            logoUrl?.let {
                CustomPicasso.with(FCApp.application).load(logoUrl).memoryPolicy(MemoryPolicy.NO_CACHE).resize(600, mView.homeLogo.height).into(mView.homeLogo)
            }
        } else if (MyPreferences.dynamicLogoUrl != null) {
            CustomPicasso.with(FCApp.application).load(MyPreferences.dynamicLogoUrl).memoryPolicy(MemoryPolicy.NO_CACHE).resize(600, mView.homeLogo.height).into(mView.homeLogo)
        } else {
            mView.homeLogo.setImageResource(R.drawable.passenger_logo)
        }
    }

    private fun addFeaturedContentTopic() {
        val topic = Topic()
        topic.name = mView.parentActivity.getString(R.string.featured)
        // The id is the localized name, so this topic is identified by the same text that
        // isFeaturedTopicAdded searches for.
        topic.id = topic.name
        mView.addTopic(topic)
    }

    private fun addLatestTopic() {
        val topic = Topic()
        topic.name = mView.parentActivity.getString(R.string.latest)
        topic.id = topic.name
        mView.addTopic(topic)
    }

    private fun convertCategoriesToTopics(categories: ArrayList<ContentCategory?>): List<Topic> {
        val topics = ArrayList<Topic>()
        categories.forEach {
            val topic = Topic()
            topic.id = it?.id
            topic.name = it?.name
            topic.isCategory = true
            topics.add(topic)
        }
        return topics
    }

    private fun isFeaturedTopicAdded(): Boolean {
        // The names are compared ignoring case against the current localized featured string; a
        // topic whose name differs only in case still counts as present.
        return mView.topics.any { it.name.equals(mView.parentActivity.getString(R.string.featured), true) }
    }

    private fun isLatestContentTopicAdded(): Boolean {
        return mView.topics.any { it.name.equals(mView.parentActivity.getString(R.string.latest), true) }
    }
}
