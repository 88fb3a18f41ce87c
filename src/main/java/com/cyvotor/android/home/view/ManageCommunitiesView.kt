/*
 * Lets a presenter fill a community list, reach or clear its adapter, and toggle a progress bar.
 */
package com.cyvotor.android.home.view

import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.login.adapter.CommunitiesAdapter

interface ManageCommunitiesView : BaseView {
    fun setCommunities(communities: ArrayList<Community>)
    fun getAdapter(): CommunitiesAdapter
    fun clearAdapter()
    fun setShowProgressBar(show: Boolean)
}
