/*
 * Declares what a member forum screen offers on top of BaseView: text setters, separate Content
 * lists for ordinary and featured posts, Boolean toggles for each section, and access to its
 * scroll view, recycler view and adapter.
 */
package com.cyvotor.android.activity.view

import android.text.Spanned

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.activity.adapter.MemberForumActivitiesAdapter
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.base.view.BaseView

import java.util.ArrayList

interface MemberForumDetailView: BaseView {

    /**
     * The parameter is named show, but the method is the enable toggle; setShowPostButton below is
     * the separate visibility toggle.
     */
    fun setEnablePostButton(show: Boolean)
    fun setTitle(title: String)
    fun setSubTitle(subTitle: String)
    fun setDescription(description: Spanned?)
    fun setInstructions(instructions: Spanned?)
    fun setUserActivities(userActivities: ArrayList<Content>)
    fun setUserFeaturedActivities(userFeatured: ArrayList<Content>)

    fun setShowPostButton(show: Boolean)
    fun setShowUserPosts(show: Boolean)
    fun setShowNoMemberPostsView(show: Boolean)
    fun setShowLoading(show: Boolean)
    fun clearUserPosts()

    fun setPostButtonColor(color: Int)

    fun setShowCannotGeoLockContent(show: Boolean)
    fun setShowMainLayout(show: Boolean)
    /**
     * These three getters are nullable, so callers must check for null before scrolling or
     * updating the list.
     */
    fun getScrollView(): NestedScrollView?
    fun getRecyclerListView(): RecyclerView?
    fun getAdapter(): MemberForumActivitiesAdapter?
    fun setShowFeaturedTitle(show: Boolean)
    fun setShowUnlockGeoContentButton(show: Boolean)
    fun setShowGeoUnLockedMessageLayout(show: Boolean)
    fun setGeoUnlockedText(geoUnLockedText: String)
    fun setShowFeaturedContent(show: Boolean)

    fun setGeoUnlockButtonBackgroundColor(color: Int)
}
