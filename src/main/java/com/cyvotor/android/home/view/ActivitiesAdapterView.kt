/*
 * Gives an activities adapter access to its host: the activity, the featured content, the content
 * module list and the adapter itself.
 */
package com.cyvotor.android.home.view

import android.app.Activity

import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.home.adapter.ActivitiesAdapter

interface ActivitiesAdapterView {
    val activity: Activity

    val featuredContent: List<Content>

    val content: ArrayList<ContentModulesBean>

    val adapter: ActivitiesAdapter
}
