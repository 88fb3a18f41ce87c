/*
 * Connects a content fragment to its presenter: topics and home data arrive through callbacks, the
 * topic list can be cleared or grown one topic at a time, and loading is toggled.
 */
package com.cyvotor.android.home.view

import android.app.Activity
import android.widget.ImageView

import com.cyvotor.android.api.model.HomeDataBean
import com.cyvotor.android.api.model.Topic

interface ContentFragmentView {
    val topics: List<Topic>
    val parentActivity: Activity
    val homeLogo: ImageView
    fun onTopicsLoaded(contentCategories: ArrayList<Topic>)
    fun onHomeContentLoaded(home: HomeDataBean)
    fun clearTopics()
    fun addTopic(topic: Topic)
    fun setShowLoading(show: Boolean)
}
