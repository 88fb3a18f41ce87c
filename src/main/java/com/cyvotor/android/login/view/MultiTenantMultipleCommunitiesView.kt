/*
 * Receives the communities list, already sorted active-first then by name, and toggles a progress
 * bar.
 */
package com.cyvotor.android.login.view

import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.view.BaseView

interface MultiTenantMultipleCommunitiesView : BaseView {
    fun setCommunities(communities: MutableList<Community>)

    fun setShowProgressBar(show: Boolean)
}
