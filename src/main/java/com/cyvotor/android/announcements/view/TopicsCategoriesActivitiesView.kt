/*
 * Contract for a screen listing content modules: it takes contents, toggles progress and empty
 * views, and exposes its RecyclerView.
 */
package com.cyvotor.android.announcements.view

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.base.view.BaseView

import java.util.ArrayList

interface TopicsCategoriesActivitiesView : BaseView {

    /**
     * refreshPagination defaults to null, so callers passing only contents leave it unset.
     */
    fun setContents(contents: ArrayList<ContentModulesBean>, refreshPagination: Boolean? = null)
    fun setShowProgress(doShow: Boolean)
    fun setShowNoActivitiesView(doShow: Boolean)
    fun getList() : RecyclerView
}
