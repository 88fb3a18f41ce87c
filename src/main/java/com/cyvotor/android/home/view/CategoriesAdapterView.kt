/*
 * Connects a categories adapter to its host, supplying the activity and every topic, and receives
 * the loaded content modules, the user's content and the adapter to display.
 */
package com.cyvotor.android.home.view

import android.app.Activity

import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.api.model.Topic
import com.cyvotor.android.home.adapter.ActivitiesAdapter

interface CategoriesAdapterView {
    fun getActivity(): Activity
    fun getAllTopics(): java.util.ArrayList<Topic>
    fun onListContentLoaded(contentCategories: java.util.ArrayList<ContentModulesBean>,
                            myContents: List<Content>, adapter: ActivitiesAdapter)
}
