/*
 * Declares the activity screen's contract: a list of NotificationBean items, a stats banner with a
 * toggle button and a rotatable arrow, and loading and empty states. The banner holds four stat
 * rows, each with a left and a right title and value, and every one of those texts is set through
 * its own setter.
 */
package com.cyvotor.android.profile.view

import android.widget.RelativeLayout

import com.cyvotor.android.api.model.NotificationBean
import com.cyvotor.android.base.view.BaseView

import java.util.ArrayList

interface MyActivityView : BaseView {
    /**
     * Exposes the stats container itself, for callers that need the view rather than its texts.
     */
    fun getStatView(): RelativeLayout
    fun setContent(content: ArrayList<NotificationBean>)
    fun setShowToggleButton(show: Boolean)
    fun setBannerArrowImageRotation(rotation: Float)
    fun setStat1LeftTitleTextView(text: String)
    fun setStat1LeftTextView(text: String)
    fun setStat1RightTitleTextView(text: String)
    fun setStat1RightTextView(text: String)
    fun setStat2LeftTitleTextView(text: String)
    fun setStat2LeftTextView(text: String)
    fun setStat2RightTitleTextView(text: String)
    fun setStat2RightTextView(text: String)
    fun setStat3LeftTitleTextView(text: String)
    fun setStat3LeftTextView(text: String)
    fun setStat3RightTitleTextView(text: String)
    fun setStat3RightTextView(text: String)
    fun setStat4LeftTitleTextView(text: String)
    fun setStat4LeftTextView(text: String)
    fun setStat4RightTitleTextView(text: String)
    fun setStat4RightTextView(text: String)
    /**
     * Toggles the state shown when there are no activities to list.
     */
    fun setShowNoActivities(show: Boolean)
    fun setShowProgressBar(show: Boolean)
}
