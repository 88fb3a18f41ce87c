/*
 * Lets the community picker receive its sorted list and toggle a progress bar.
 */
package com.cyvotor.android.home.view

import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.view.BaseView

interface SelectFromCommunitiesView: BaseView {
    fun setCommunities(communities: List<Community>)
    fun setShowProgressBar(show: Boolean)
}
